/*
 * Assembles the expert-extraction scheme filter for a view. It fills an ExpertSchemeContext with
 * the view and project, then seeds it with the filter and description saved in the pds_extfilter
 * grid settings for IExpertScheme. It then calls buildQFilter on each registered IExpertScheme
 * extension, in the order the factory returns them, and returns the context's filter afterwards.
 */
package kd.scm.pds.common.expertfilter.schemefilter;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.extfilter.ExtFilterFactory;
import kd.scm.pds.common.extfilter.FilterGridUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.sdk.annotation.SdkPublic;

/**
 * 描述：专家抽取方案帮助类
 */
@SdkPublic
public class ExpertSchemeUtils {

    /**
     * 获取专家抽取方案设置中的QFilter过滤条件
     */
    public static QFilter getSchemeFilter(IFormView view) {
        ExpertSchemeContext context = new ExpertSchemeContext();
        context.setView(view);
        // The project must be set before the extensions run, since ExpertSchemeSourceType reads it
        // from the context.
        getFilterParameter(context);
        Map<String, Object> qfilterMap =
            FilterGridUtils.getQFilter("pds_extfilter", IExpertScheme.class.getSimpleName());
        context.setQfilter((QFilter) qfilterMap.get("qfilter"));
        Object description = qfilterMap.get("description");
        if (!StringUtils.isBlank(description)) {
            context.setDescription(new StringBuilder(description.toString()));
        }
        List<IExpertScheme> extFilters =
            ExtFilterFactory.getInstance().getExtFilterInstance("pds_extfilter", IExpertScheme.class.getSimpleName());
        if (null != extFilters && extFilters.size() > 0) {
            for (IExpertScheme extFilter : extFilters) {
                extFilter.buildQFilter(context);
            }
        }
        return context.getQfilter();
    }

    public static void getFilterParameter(ExpertSchemeContext context) {
        // 获取项目
        context.setProjectObj(PdsCommonUtils.getProjectObj(context.getView()));
    }

}
