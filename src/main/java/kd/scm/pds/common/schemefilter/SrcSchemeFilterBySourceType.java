/*
 * Limits score models to the sourcing type (sourcetype) of the context's project through a
 * multi-base-data filter. It returns null when there is no project or no sourcetype reference on
 * it.
 */
package kd.scm.pds.common.schemefilter;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extfilter.ExtFilterContext;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.extfilter.IExtFilterPlugin;

/**
 * @Description 按照项目的寻源方式来过滤评分模型新建和编辑页面
 */
public class SrcSchemeFilterBySourceType implements IExtFilterPlugin {

    private static final long serialVersionUID = 1L;

    @Override
    public Map<String, Object> getQFilter(ExtFilterContext context) {
        DynamicObject projectObj = context.getProjectObj();
        if (projectObj == null) {
            return null;
        }

        DynamicObject sourceTypeObj = null;
        // Any exception from reading sourcetype is swallowed and leaves sourceTypeObj null, so a
        // failed read ends in no filter instead of an error.
        try {
            sourceTypeObj = projectObj.getDynamicObject("sourcetype");
        } catch (Exception e) {
        }
        if (null == sourceTypeObj) {
            return null;
        }

        QFilter qfilter = ExtFilterUtils.getMultiBaseDataFilter("sourcetype", SrmCommonUtil.getPkValue(sourceTypeObj));

        return getQFilterMap(qfilter, null);
    }
}
