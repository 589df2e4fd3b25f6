/*
 * Carry-value handler that only copies the mapped flow-configuration fields into the component
 * through the facade.
 */
package kd.scm.pds.common.carryvalue;

/**
 * 将来源类型的流程配置值带入组件
 */
public class PdsProjectVieRuleSrctype implements IPdsCarryValueHandler {
    private static final long serialVersionUID = 1L;

    @Override
    public void process(PdsCarryValueContext context) {
        PdsCarryValueFacade.carrySourceFlowValue(context);
    }
}
