/*
 * Sets the context flag that decides whether open-control checks run. The flag is true when either
 * the bill or the base info object has an isopencontrol property set to true.
 */
package kd.scm.pds.common.opencontrol.control;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pds.common.opencontrol.PdsOpenControlContext;

/**
 * 是否需要开标业务控制校验：项目（或其基本信息）启用了开标控制（isopencontrol）时需要
 */
public class PdsNeedOpenCtlValidator implements IPdsOpenControlValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(PdsOpenControlContext context) {
        context.setNeedOpenCtlValidate(isOpenControl(context.getBillObj()) || isOpenControl(context.getBaseInfoObj()));
    }

    private boolean isOpenControl(DynamicObject obj) {
        // The property is checked for existence first, so an object whose type lacks isopencontrol
        // gives false instead of failing in getBoolean. A null object also gives false.
        return null != obj && obj.getDataEntityType().getProperties().containsKey("isopencontrol")
                && obj.getBoolean("isopencontrol");
    }
}
