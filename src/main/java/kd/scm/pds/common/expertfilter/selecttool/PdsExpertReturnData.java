/*
 * Sends the expert-selection result to the parent page. It gathers the user ids of invited experts
 * into the parameter map. Only when at least one exists does it add the page's condition text,
 * saved filter tag and isadd flag and return the whole map to the parent.
 */
package kd.scm.pds.common.expertfilter.selecttool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;

/**
 * 描述：专家筛选返回数据默认实现类<br>
 */
public class PdsExpertReturnData implements IPdsExpertReturnData<ExpertContext> {
    private static final long serialVersionUID = 1L;

    @Override
    public void returnData(ExpertContext context) {
        Map<String, Object> paramMap = context.getParamMap();
        // 专家用户id集合
        getExpertUserIds(context, paramMap);
        if (!context.isSucced()) {
            return;
        }
        // 查询条件
        getQueryCondition(context, paramMap);
        context.getView().returnDataToParent(paramMap);
    }

    /**
     * 专家用户id集合
     */
    private void getExpertUserIds(ExpertContext context, Map<String, Object> paramMap) {
        DynamicObjectCollection rows = context.getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        List<Long> expertUserIds = new ArrayList<>(rows.size());
        // 用来区分是专家的id还是用户的id 值0是专家的id
        boolean useMainData = !rows.isEmpty() && rows.get(0).getLong("maindata") > 0L;
        final String userIdKey = "expert.user.id";
        for (DynamicObject row : rows) {
            // 只收集邀请的专家
            if (!row.getBoolean("isinvite")) {
                continue;
            }
            if (useMainData) {
                expertUserIds.add(row.getLong("maindata"));
            } else {
                expertUserIds.add(row.getLong(userIdKey));
            }
        }
        // With no invited rows the user sees an error and the context is marked unsuccessful, so
        // returnData stops before anything reaches the parent.
        if (expertUserIds.isEmpty()) {
            context.getView().showErrorNotification(ResManager.loadKDString("未筛选出符合条件的专家。",
                    "PdsExpertReturnData_0", "scm-pds-common", new Object[0]));
            context.setSucced(false);
            return;
        }
        paramMap.put("expertuser", expertUserIds);
        context.setSucced(true);
    }

    private void getQueryCondition(ExpertContext context, Map<String, Object> paramMap) {
        DynamicObject dataEntity = context.getView().getModel().getDataEntity();
        paramMap.put("condition", dataEntity.getString("description"));
        paramMap.put("qfilter", dataEntity.getString("qfilter_tag"));
        paramMap.put("isadd", dataEntity.getBoolean("isadd"));
    }

}
