/*
 * As a return-data plugin, it records each entry row whose isinvite box is cleared in
 * src_invalidexpert for the form's project. It first loads the experts already recorded for that
 * project, so an expert is saved at most once across repeated confirms and duplicate rows.
 */
package kd.scm.pds.common.expertfilter.selecttool;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 记录未邀请的专家
 */
public class PdsRecordUnInviteExpert implements IPdsExpertReturnData<ExpertContext> {
    private static final long serialVersionUID = 1L;

    @Override
    public void returnData(ExpertContext context) {
        recordUnInviteExperts(context);
    }

    /**
     * 记录不邀请的专家信息
     * @param context 界面 ExpertContext 上下文
     */
    public void recordUnInviteExperts(ExpertContext context) {
        long projectId =
                context.getView().getModel().getDataEntity().getLong("project.id");
        QFilter qfilter = new QFilter("project", "=", projectId);
        DynamicObjectCollection expertRows =
                QueryServiceHelper.query("src_invalidexpert", "expert.id", qfilter.toArray());
        // expertIds holds the ids already recorded. add returns false for those and for duplicates
        // within this entry, so both are skipped.
        Set<Long> expertIds = expertRows.stream().map((e) -> e.getLong("expert.id")).collect(Collectors.toSet());

        List<DynamicObject> objList = new ArrayList<>(8);
        // The full entry is read, including rows from earlier add-mode rounds.
        DynamicObjectCollection rows = context.getView().getModel().getDataEntity(true)
                .getDynamicObjectCollection("entryentity");
        for (DynamicObject row : rows) {
            if (row.getBoolean("isinvite")) {
                continue;
            }
            long expertId = row.getLong("expert.id");
            // 已记录过的专家不重复记录
            if (expertIds.add(expertId)) {
                DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("src_invalidexpert");
                obj.set("project_id", projectId);
                obj.set("expert_id", expertId);
                objList.add(obj);
            }
        }

        // All new records are saved together after the scan.
        PdsCommonUtils.saveDynamicObjects(objList);
    }
}
