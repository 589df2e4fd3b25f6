/*
 * Extension handler that writes the conformity status into the bill's result field. It asks for
 * controltype and result to be loaded beforehand. On the audit operation the bill itself becomes
 * the target and PdsConformUtils fills result; any other operation key clears result to null.
 */
package kd.scm.pds.common.conform;

import java.util.HashSet;
import java.util.Set;

import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * 符合性结果传出扩展插件，审核的时候触发
 */
public class PdsConformControlAuditOp implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public Set<String> getOnPreparePropertys() {
        Set<String> propertys = new HashSet<String>(8);
        propertys.add("controltype");
        propertys.add("result");
        return propertys;
    }

    @Override
    public void process(ExtPluginContext context) {
        this.auditProcess(context);
    }

    private void auditProcess(ExtPluginContext context) {
        if ("audit".equals(context.getOperationKey())) {
            context.setTargetObj(context.getBillObj());
            PdsConformUtils.setConformStatus(context, "result");
        } else {
            context.getBillObj().set("result", null);
        }
    }

}
