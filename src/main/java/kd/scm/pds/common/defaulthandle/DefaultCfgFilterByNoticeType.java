/*
 * Builds the extra filter for an archive scheme's default parameter. It reads the biztype entry
 * from the context's parameter map, turns it into a string filter on the biztype field, and wraps
 * that filter with the interface's getQFilterMap.
 */
package kd.scm.pds.common.defaulthandle;

import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.archive.schemefilter.IFileSchemeFilter;
import kd.scm.pds.common.extfilter.ExtFilterContext;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 
 * 〈归档方案默认参数扩展过滤：根据公告类型过滤基础资料值〉
 *
 */
public class DefaultCfgFilterByNoticeType implements IFileSchemeFilter {

    private static final long serialVersionUID = 1L;

    @Override
    public Map<String, Object> getQFilter(ExtFilterContext context) {
        // 初始化公告类型
        String bizType = PdsCommonUtils.object2String(context.getParamMap().get("biztype"), "");
        // A missing or whitespace-only biztype returns null instead of a filter map.
        if (StringUtils.isBlank(bizType)) {
            return null;
        }

        QFilter qfilter = ExtFilterUtils.getStringFilter("biztype", bizType);
        return getQFilterMap(qfilter, null);
    }

}
