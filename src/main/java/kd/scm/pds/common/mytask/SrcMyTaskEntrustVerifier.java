/*
 * Checks a transfer request before the handler runs, and leaves its verdict and a message on the
 * context. It requires exactly one selected id, then loads the transfer base data onto the
 * context. It then queries src_memberclarify for that id in status not-started or granted,
 * narrowed by the user filter for the "entrust" operation. On success it stores the found ids as
 * handle ids and sets a confirmation message with their count. Otherwise it sets verifyOk to false
 * with an explanation.
 */
package kd.scm.pds.common.mytask;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.enums.MyTaskStatusEnums;

/**
 * description: 我的任务-待办任务转交校验处理类
 * 
 *
 */
public class SrcMyTaskEntrustVerifier implements ISrcMyTaskEntrustVerifier {

    private static final long serialVersionUID = 1L;
    
    @Override
    public void process(SrcMyTaskContext context) {
        
        /** 只能选中一个任务 */
        if(context.getSelectIds().size() != 1) {
            // Zero ids or more than one both fail here, before any query runs.
            String verifyMessage = ResManager.loadKDString("请选择一个任务进行转交。",
                    "SrcMyTaskEntrustVerifier_3", "scm-pds-common", new Object[0]);
            context.setVerifyMessage(verifyMessage);
            context.setVerifyOk(false);
            return;
        }
        
        /** 获取待转交基础数据  */
        SrcMyTaskFacade.getMyTaskObjAndBaseTypeSet(context);
        
        /** 查找待转交的任务  */
        QFilter qFilter = new QFilter("id", "in", context.getSelectIds());
        // The two statuses are OR-ed in their own filter, which is then AND-ed as one group with
        // the id filter.
        QFilter statusFilter = new QFilter("entrystatus", "=", 
                MyTaskStatusEnums.NOTSTARTED.getValue());   //未开始
        statusFilter.or("entrystatus", "=", 
                MyTaskStatusEnums.GRANTED.getValue());   //已授权
        QFilter userFilter = SrcMyTaskFacade.getMyTaskUserFilter("entrust", 
                context.getBaseTypeSet());
        
        /** 获取待处理的任务数据  */
        qFilter.and(statusFilter);
        // With no user filter, only the id and status limit the query.
        if(null != userFilter) {
            qFilter.and(userFilter);
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("src_memberclarify", "id", qFilter.toArray());
        if(rows == null || rows.size() == 0) {
            // The failure message lists the handler roles allowed for the "entrust" operation.
            context.setVerifyMessage(this.getVerifyMessage());
            context.setVerifyOk(false);
            return;
        }
        
        /** 待处理的任务数据  */
        Set<Long> handleIds = rows.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());

        context.setHandleIds(handleIds);
        String verifyMessage = String.format(ResManager.loadKDString("共有： %1$s 个任务将被转交，是否继续？",
                "SrcMyTaskEntrustVerifier_2", "scm-pds-common", new Object[0]), rows.size());
        context.setVerifyMessage(verifyMessage);
        context.setVerifyOk(true);
    }
    
    /**
     * description: 获取校验失败提示信息
     * @return: java.lang.String
     */
    private String getVerifyMessage() {
        // Role codes "1" to "4" each add a label followed by "、" when present. Codes outside that
        // set add nothing.
        Set<String> bizRoleSet = SrcMyTaskFacade.getMyTaskOperationRoleSet("entrust");

        StringBuilder verifyMessage = new StringBuilder();
        StringBuilder sb = new StringBuilder();
        
        if(bizRoleSet.contains("1")) {
            sb.append(ResManager.loadKDString("当前用户", "SrcMyTaskEntrustVerifier_7",
                    "scm-pds-common", new Object[0])).append("、");
        }
        
        if(bizRoleSet.contains("2")) {
            sb.append(ResManager.loadKDString("项目创建人", "SrcMyTaskEntrustVerifier_8",
                    "scm-pds-common", new Object[0])).append("、");
        }
        
        if(bizRoleSet.contains("3")) {
            sb.append(ResManager.loadKDString("项目负责人", "SrcMyTaskEntrustVerifier_9",
                    "scm-pds-common", new Object[0])).append("、");
        }
        
        if(bizRoleSet.contains("4")) {
            sb.append(ResManager.loadKDString("评标负责人", "SrcMyTaskEntrustVerifier_10",
                    "scm-pds-common", new Object[0])).append("、");
        }

        /** 去掉末尾的分隔符，无角色时不截取 */
        int end = sb.toString().lastIndexOf("、");
        // The last separator is cut off. For example, roles {1, 3} give "当前用户、项目负责人、", trimmed to
        // "当前用户、项目负责人". With no roles the list part is empty.
        verifyMessage.append(
                ResManager.loadKDString("没有符合条件的数据，状态应为：待处理，处理人应为：", 
                        "SrcMyTaskEntrustVerifier_12", "scm-pds-common", new Object[0]))
                .append(end >= 0 ? sb.substring(0, end) : sb.toString());

        return verifyMessage.toString();
    }
}
