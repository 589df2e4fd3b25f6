/*
 * Checks the selected my-task ids before sign-in. On success it stores the ids of the qualifying
 * tasks on the context as handle ids, along with a confirm message giving their count. A task
 * qualifies only if it is not signed in, is in not-started or granted status, and has the current
 * user as bidder or agent. No selection or no qualifying task marks verification failed with a
 * localized message, and no handle ids are set.
 */
package kd.scm.pds.common.mytask;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.enums.MyTaskStatusEnums;

/**
 * 我的任务 - 签到前的校验器：<br>
 * 查询当前选择的任务中，符合签到条件的任务：未签到、待处理或分发待领取状态、当前用户的任务；
 */
public class SrcMyTaskSigninVerifier implements ISrcMyTaskSigninVerifier {

    @Override
    public void process(SrcMyTaskContext context) {
        //---一、各类检验，获取查询条件
        if (context.getSelectIds() == null || context.getSelectIds().size() == 0) {//选择的任务id
            String verifyMessage = ResManager.loadKDString("请至少选择一个任务进行签到。", "SrcMyTaskSigninVerifier_0", "scm-pds-common", new Object[]{});
            context.setVerifyMessage(verifyMessage);
            context.setVerifyOk(false);
            return;
        }
        QFilter qFilter = new QFilter("id", "in", context.getSelectIds());//我的任务ID
        QFilter signinStatus = new QFilter("issignin", "=", "0");//0 未签到
        QFilter statusFilter = new QFilter("entrystatus", "=", MyTaskStatusEnums.NOTSTARTED.getValue());//待处理
        statusFilter.or("entrystatus", "=", MyTaskStatusEnums.GRANTED.getValue());//分发待领取
        QFilter userFilter = //当前登录用户
                new QFilter("bidder", "=", RequestContext.get().getCurrUserId())//投标人
                        .or("agent", "=", RequestContext.get().getCurrUserId());//授权委托人
        // The four conditions are joined with and; the status pair and the user pair are each
        // or-ed inside their own filters.
        qFilter.and(signinStatus)//未签到
                .and(statusFilter)//执行状态
                .and(userFilter);//自己的任务
        //---二、执行查询，并校验返回的任务，并给出对应的提示消息。<br>
        //要求：至少一条数据
        DynamicObjectCollection rows = QueryServiceHelper.query("src_memberclarify", "id", qFilter.toArray());
        // Failing here leaves the handle ids untouched, so the sign-in step has no ids from this
        // check.
        if (rows == null || rows.size() == 0) {
            String verifyMessage = ResManager.loadKDString("没有符合签到条件（未签到，类型为评委，状态为待处理，处理人为当前用户）的任务，请重新选择。", "SrcMyTaskSigninVerifier_1", "scm-pds-common", new Object[]{});
            context.setVerifyMessage(verifyMessage);
            context.setVerifyOk(false);
            return;
        }
        // Example: with 5 tasks selected, 2 already signed in and 3 matching, handleIds holds 3
        // ids and the message reports 3.
        Set<Long> handleIds = rows.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        context.setHandleIds(handleIds);
        String verifyMessage = String.format(ResManager.loadKDString("共有： %1$s 个任务将被签到，是否继续？", "SrcMyTaskSigninVerifier_2", "scm-pds-common", new Object[]{}), rows.size());
        context.setVerifyMessage(verifyMessage);
        context.setVerifyOk(true);
    }

}
