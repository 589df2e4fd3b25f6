/*
 * Builds a filter that limits score models to the index type given under "indextypeid" in the
 * context's parameter map. It returns null, so no filter is applied, when the map or that entry is
 * missing.
 */
package kd.scm.pds.common.schemefilter;

import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.extfilter.ExtFilterContext;
import kd.scm.pds.common.extfilter.IExtFilterPlugin;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * @Description 按照指标类型来过滤评分模型新建和编辑页面
 */
public class SrcSchemeFilterByIndexType implements IExtFilterPlugin {

    private static final long serialVersionUID = 1L;

    @Override
    public Map<String, Object> getQFilter(ExtFilterContext context) {
        if (null != context.getParamMap() && null != context.getParamMap().get("indextypeid")) {
            long indexTypeId = PdsCommonUtils.object2Long(context.getParamMap().get("indextypeid"));
            // A value that converts to 0 also means no filter, e.g. an indextypeid of 0 returns
            // null instead of matching type = 0.
            if (indexTypeId == 0) {
                return null;
            }

            QFilter qfilter = new QFilter("type", "=", indexTypeId);

            return getQFilterMap(qfilter, null);
        }

        return null;
    }
}
