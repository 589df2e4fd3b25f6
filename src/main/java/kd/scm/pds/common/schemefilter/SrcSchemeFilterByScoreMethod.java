/*
 * Limits score models to the scoring method given under "scoremethod" in the context's parameter
 * map. It returns null when the map or that entry is missing.
 */
package kd.scm.pds.common.schemefilter;

import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.extfilter.ExtFilterContext;
import kd.scm.pds.common.extfilter.IExtFilterPlugin;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * @Description 根据评分方法来过滤评分模型新建和编辑页面
 */
public class SrcSchemeFilterByScoreMethod implements IExtFilterPlugin {

    private static final long serialVersionUID = 1L;

    @Override
    public Map<String, Object> getQFilter(ExtFilterContext context) {
        if (null != context.getParamMap() && null != context.getParamMap().get("scoremethod")) {
            String scoreMethod = PdsCommonUtils.object2String(context.getParamMap().get("scoremethod"), "");

            QFilter qfilter = null;
            // An empty string, which is also object2String's fallback here, leaves qfilter null,
            // and that null is still passed to getQFilterMap.
            if (scoreMethod.length() > 0) {
                qfilter = new QFilter("scoremethod", "=", scoreMethod);
            }

            return getQFilterMap(qfilter, null);
        }

        return null;
    }
}
