/*
 * Limits score models to offline or online scoring from the "scoretype" entry in the context's
 * parameter map. It returns null when the map or that entry is missing.
 */
package kd.scm.pds.common.schemefilter;

import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.extfilter.ExtFilterContext;
import kd.scm.pds.common.extfilter.IExtFilterPlugin;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * @Description 按照评分类型来过滤评分模型新建和编辑页面
 */
public class SrcSchemeFilterByScoreType implements IExtFilterPlugin {

    private static final long serialVersionUID = 1L;

    @Override
    public Map<String, Object> getQFilter(ExtFilterContext context) {
        if (null != context.getParamMap() && null != context.getParamMap().get("scoretype")) {
            // The fallback is "1", so only "2" picks offline, e.g. "1", "3" or an unconvertible
            // value all give isoffline = false.
            String scoreType = PdsCommonUtils.object2String(context.getParamMap().get("scoretype"), "1");

            QFilter qfilter = null;
            if ("2".equals(scoreType)) {// 离线评分
                qfilter = new QFilter("isoffline", "=", true);
            } else {// 在线评分
                qfilter = new QFilter("isoffline", "=", false);
            }

            return getQFilterMap(qfilter, null);
        }

        return null;
    }
}
