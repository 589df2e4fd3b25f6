/*
 * Limits score models to those linked to the context's project, using a multi-base-data filter on
 * the "project" field. With no project object the method returns null and nothing is filtered.
 */
package kd.scm.pds.common.schemefilter;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.extfilter.ExtFilterContext;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.extfilter.IExtFilterPlugin;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * @Description 按照项目条件来过滤评分模型新建和编辑页面
 */
public class SrcSchemeFilterByProject implements IExtFilterPlugin {

    private static final long serialVersionUID = 1L;

    @Override
    public Map<String, Object> getQFilter(ExtFilterContext context) {
        DynamicObject projectObj = context.getProjectObj();
        if (projectObj == null) {
            return null;
        }

        QFilter qfilter = ExtFilterUtils.getMultiBaseDataFilter("project", PdsCommonUtils.getPkValue(projectObj));
        // Only for the src_scheme base data type, the project condition is ANDed with projectid
        // being 0 or null, so a row must meet both.
        if ("src_scheme".equals(context.getBaseDataType())) {
            QFilter proFilter = new QFilter("projectid", "=", 0L);
            proFilter.or("projectid", "is null", 0L);

            qfilter.and(proFilter);
        }

        return getQFilterMap(qfilter, null);
    }
}
