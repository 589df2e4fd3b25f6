/*
 * Builds an expert filter that drops experts recorded as invalid for the current project, but only
 * when the page's invalid flag is ticked. It returns the map from PdsQFilterHelper.initQFilterMap
 * untouched when the flag is off or no invalid rows exist; otherwise it adds a qfilter entry and a
 * description entry.
 */
package kd.scm.pds.common.expertfilter.expertfilter;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.expertfilter.selecttool.ExpertContext;
import kd.scm.pds.common.extfilter.PdsQFilterHelper;

/**
 * 描述：排除专家无效性<br>
 */
public class PdsExpertFilterByInvalidExpert implements IExpertFilter {
    private static final long serialVersionUID = 1L;

    @Override
    public Map<String, Object> getQFilter(ExpertContext context) {
        Map<String, Object> qfilterMap = PdsQFilterHelper.initQFilterMap();

        // 标识-无效专家，决定是否执行本条可见无效性的扩展方法
        boolean invalid = context.getView().getModel().getDataEntity().getBoolean("invalid");
        if (!invalid) {
            return qfilterMap;
        }
        QFilter qfilter = new QFilter("project", "=", context.getProjectId());
        DynamicObjectCollection rows = QueryServiceHelper.query("src_invalidexpert", "expert.id",
            qfilter.toArray());
        if (rows.size() == 0) {
            return qfilterMap;
        }
        // Duplicate expert ids collapse in the set; e.g. rows 101, 101, 102 give id not in {101,
        // 102}.
        Set<Long> idSet = rows.stream().map(e -> e.getLong("expert.id")).collect(Collectors.toSet());
        QFilter expertFilters = new QFilter("id", "not in", idSet);
        qfilterMap.put("qfilter", expertFilters);
        String description = "";
        qfilterMap.put("description", description);
        return qfilterMap;
    }
}
