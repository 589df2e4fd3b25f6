/*
 * Restricts expert extraction to the project's sourcing type. When a valid project with a
 * sourcetype exists, it builds a multi-basedata filter on sourcetype plus a readable description
 * and hands both to getQFilterMap.
 */
package kd.scm.pds.common.expertfilter.schemefilter;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * @description: 寻源方式设置了的，只能按寻源方式对应哪些品类的专家进行抽取。
 */
public class ExpertSchemeSourceType implements IExpertScheme {

    @Override
    public Map<String, Object> getQFilter(ExpertSchemeContext context) {
        DynamicObject projectObj = context.getProjectObj();
        // Returning null means this plugin adds no condition, both when no project is loaded and
        // when its entity type is not an accepted bill type.
        if (projectObj == null || !PdsCommonUtils.isValidBillType(projectObj.getDataEntityType().getName())) {
            return null;
        }
        // 寻源方式
        DynamicObject sourceTypeObj = projectObj.getDynamicObject("sourcetype");
        if (sourceTypeObj == null) {
            return null;
        }
        QFilter qfilter = ExtFilterUtils.getMultiBaseDataFilter("sourcetype",
            SrmCommonUtil.getPkValue(sourceTypeObj));
        StringBuilder description = new StringBuilder(ResManager.loadKDString("寻源方式为：",
            "ExpertSchemeSourceType_0", "scm-pds-common", new Object[0])).append(sourceTypeObj.getString("name"));
        return getQFilterMap(qfilter, description);
    }

}
