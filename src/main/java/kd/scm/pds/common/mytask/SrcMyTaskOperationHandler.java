/*
 * Decides which operations on one my-task row the current user may see and run, and stores the
 * result on the context as the to-do set. process calls getTodoTaskSet, which first works out the
 * user's roles on the row. It returns early, without setting any set, when the user has no role,
 * when the entry status is not A or C, or when the project is at decision, archived or terminated.
 * Otherwise it starts from all seven operation keys and removes them by role, task type, sign-in
 * and clarify flags and open status. The reset methods then re-check handle, encrypt and bidopen
 * against stored detail data.
 */
package kd.scm.pds.common.mytask;

import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.enums.BidOpenStatusEnums;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 我的任务 - 操作的默认处理。 <br>
 * 操作可见状态的设置；
 */
public class SrcMyTaskOperationHandler implements ISrcMyTaskOperationHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(SrcMyTaskContext context) {
        getTodoTaskSet(context);
    }

    /**
     * 设置- 待办任务集合；
     * 
     * @param context 上下文对象
     */
    protected void getTodoTaskSet(SrcMyTaskContext context) {
        //---一、获取我的任务基础对象、基础类型集合。
        DynamicObject myTaskObj = context.getMyTaskObj();
        // The base type set decides which one of bidder2, bidder3 or bidder4 is compared for the
        // scoring role below.
        Set<String> baseTypeSet = SrcMyTaskFacade.getBaseTypeSet(myTaskObj);
        //---二、判断当前用户在项目中的角色：投标人、授权委托人、项目创建人、项目经理、评标专家。
        boolean isBidder = myTaskObj.getLong("bidder.id") == RequestContext.get().getCurrUserId();//投标人
        boolean isAgent = myTaskObj.getLong("agent.id") == RequestContext.get().getCurrUserId();//授权委托人
        boolean isCreator = myTaskObj.getLong("project.creator.id") == RequestContext.get().getCurrUserId();//项目创建人
        boolean isProjectManager = myTaskObj.getLong("bidder1.id") == RequestContext.get().getCurrUserId();//项目经理
        boolean isScoreManager = false;//评标专家
        // Only one field is checked: a set that contains "4" uses bidder2 even if it also contains
        // "7", and any set with neither value falls back to bidder4.
        if (baseTypeSet.contains("4")) {
            isScoreManager = myTaskObj.getLong("bidder2.id") == RequestContext.get().getCurrUserId();
        } else if (baseTypeSet.contains("7")) {
            isScoreManager = myTaskObj.getLong("bidder3.id") == RequestContext.get().getCurrUserId();
        } else {
            isScoreManager = myTaskObj.getLong("bidder4.id") == RequestContext.get().getCurrUserId();
        }
        // Returning here skips setTodoTaskSet, so the context keeps whatever to-do set it already
        // held.
        if (!isBidder && !isAgent && !isCreator && !isProjectManager && !isScoreManager) {//如果不参与当前项目
            return;
        }
        //---三、任务状态不是 A、C：不能执行任何操作；
        if (!"A".equals(myTaskObj.getString("entrystatus"))
                && !"C".equals(myTaskObj.getString("entrystatus"))) {
            return;
        }
        //---四、根据项目的“公开状态”，设置操作的可见性或不可见
        String openStatus = myTaskObj.getString("project.openstatus");
        //结果确认、已归档、已终止：不能执行任何操作；
        if (BidOpenStatusEnums.DECISION.getValue().equals(openStatus) || BidOpenStatusEnums.ARCHIVED.getValue().equals(openStatus)
                            || BidOpenStatusEnums.TERMINATED.getValue().equals(openStatus)) {
            return;
        }
        //---五、初始化所有操作为可执行
        Set<String> todoTaskSet = SrcMyTaskOperationHandler.getInitTodoTaskSet();
        //---六、根据操作权限，设置某些操作可执行；
        if (!isBidder && !isAgent) {//如果不是投标人、授权委托人：情况澄清、签到、处理：不可执行；
            todoTaskSet.remove("clarify");
            todoTaskSet.remove("signin");
            todoTaskSet.remove("handle");
        }
        // entrust and terminate survive only if the role set configured for that operation matches
        // one of the user's roles.
        if (todoTaskSet.contains("entrust")) {//委托
            this.removeInvalidOperation(todoTaskSet, isBidder, isAgent, isCreator, isProjectManager, isScoreManager, "entrust");
        }
        if (todoTaskSet.contains("terminate")) {//终止
            this.removeInvalidOperation(todoTaskSet, isBidder, isAgent, isCreator, isProjectManager, isScoreManager, "terminate");
        }
        //---七、根据当前任务单条数据、操作状态参数：禁用不可执行的操作；
        if (!"3".equals(myTaskObj.getString("type"))) {// 类型不是 3：不可处理
            todoTaskSet.remove("handle");
        } else {// 类型为 3：不可解密、开标
            todoTaskSet.remove("encrypt");
            todoTaskSet.remove("bidopen");
        }
        //如果当前任务已签到：则设置签到不可执行；
        if (myTaskObj.getBoolean("issignin")) {
            todoTaskSet.remove("signin");
        }
        if (!"3".equals(myTaskObj.getString("type")) && !myTaskObj.getBoolean("needsignin")) {

        }
        //如果当前任务已澄清，则设置情况澄清不可执行；
        if (myTaskObj.getBoolean("isclarify")) {
            todoTaskSet.remove("clarify");
        }
        boolean isOpenControl = myTaskObj.getBoolean("project.isopencontrol");//开标是否控制
        // Example: with open control on and status NOOPEN, encrypt and bidopen stay for the detail
        // lookups below; with control off they are removed whatever the status is.
        if (!isOpenControl //如果不控制开标
                || //或者
                (!BidOpenStatusEnums.NOOPEN.getValue().equals(openStatus)//公开状态 不是 未开标
                        && !BidOpenStatusEnums.TECOPEN.getValue().equals(openStatus)//、技术开标
                        && !BidOpenStatusEnums.BIZOPEN.getValue().equals(openStatus)//、商务开标
                        && !BidOpenStatusEnums.OPEN.getValue().equals(openStatus))//、开标：不可执行
        ) {
            todoTaskSet.remove("encrypt");//解密操作
            todoTaskSet.remove("bidopen");// 开标操作
        }

        //------处理按钮的可见性
        this.resetHandleVisible(myTaskObj, todoTaskSet);
        //-----设置解密按钮的可见性
        this.resetEncryptVisible(myTaskObj, todoTaskSet);
        //---设置开标按钮的可见性
        this.resetBidOpenVisible(myTaskObj, todoTaskSet);
        context.setTodoTaskSet(todoTaskSet);
    }

    // 处理按钮的可见性，有评分表的才显示，控制处理状态
    protected void resetHandleVisible(DynamicObject myTaskObj, Set<String> todoTaskSet) {
        // Set.remove returns true only when the key was present, so handle is dropped first and
        // re-added only when a check passes. Example: scorestatus "1" keeps it, while "2" or "0"
        // leaves it removed.
        if (todoTaskSet.remove("handle")) {
            String scoreStatus = myTaskObj.getString("scorestatus");// 我的任务表，评分状态
            // With no stored score status, the rule falls back to querying the score sheets. Score
            // type and aptitude type default to "1" when empty, so a project lacking them still
            // gets the query.
            if (StringUtils.isEmpty(scoreStatus)) {// 没有评分状态的数据，需要找出有效的评分数据
                String scoreType = PdsCommonUtils.object2String(myTaskObj.get("project.scoretype"), "1");// 项目维度，评分模式
                String aptitudeType = PdsCommonUtils.object2String(myTaskObj.get("project.aptitudetype"), "1");// 项目维度，资格性评审模式
                if ("1".equals(scoreType) || "1".equals(aptitudeType)) {
                    QFilter qfilters = SrcMyTaskFacade.getScoreTaskFilter(myTaskObj, SrcMyTaskFacade.getBaseTypeSet(myTaskObj));
                    qfilters.and("billid.bizstatus", "!=", "E");// 排除业务状态为 E 的评分单
                    // Only the existence of one matching score row matters here; the count is not
                    // used.
                    if (QueryServiceHelper.exists("src_scoreanalyse", qfilters.toArray())) {
                        todoTaskSet.add("handle");
                    }
                }
            } else if ("1".equals(scoreStatus)) {
                todoTaskSet.add("handle");
            }
        }
    }

    // 控制解密按钮的可见性
    protected void resetEncryptVisible(DynamicObject myTaskObj, Set<String> todoTaskSet) {
        // encrypt is kept only if the project has a detail row not yet encrypted or not yet
        // decrypted, where the current user is its bidder or the project creator.
        if (todoTaskSet.remove("encrypt")) {
            QFilter qfilter = new QFilter("project", "=", myTaskObj.getLong("project.id"));
            // The encrypt/decrypt or-pair is built as its own filter, so it joins the project
            // condition as one grouped term.
            qfilter.and(new QFilter("isencrypt", "=", "0").or("isdecrypt", "=", "0"));
            QFilter userFilter = new QFilter("bidder", "=", RequestContext.get().getCurrUserId());
            userFilter.or("project.creator", "=", RequestContext.get().getCurrUserId());
            qfilter.and(userFilter);
            if (QueryServiceHelper.exists("pds_encryptdetail", qfilter.toArray())) {
                todoTaskSet.add("encrypt");
            }
        }
    }

    // 控制开标按钮的可见性
    protected void resetBidOpenVisible(DynamicObject myTaskObj, Set<String> todoTaskSet) {
        // bidopen is kept only if the project has a detail row not yet opened that belongs to the
        // current user as bidder or project creator.
        if (todoTaskSet.remove("bidopen")) {
            QFilter qfilter = new QFilter("project", "=", myTaskObj.getLong("project.id"));
            qfilter.and("isbidopen", "=", "0");
            QFilter userFilter = new QFilter("bidder", "=", RequestContext.get().getCurrUserId());
            userFilter.or("project.creator", "=", RequestContext.get().getCurrUserId());
            qfilter.and(userFilter);
            if (QueryServiceHelper.exists("pds_bidopendetail", qfilter.toArray())) {
                todoTaskSet.add("bidopen");
            }
        }
    }

    // 判断当前用户的角色是否可办理该操作，不可办理则移除
    private void removeInvalidOperation(Set<String> todoTaskSet, boolean isBidder, boolean isAgent, boolean isCreator, boolean isProjectManager,
            boolean isScoreManager, String operationKey) {
        // Role code "1" matches bidder or agent, "2" the creator, "3" the project manager and "4"
        // the scoring role; one match is enough to keep the operation.
        Set<String> roleSet = SrcMyTaskFacade.getMyTaskOperationRoleSet(operationKey);
        boolean isHander = false;// 是否可办理
        if (roleSet.contains("1") && (isBidder || isAgent)) {
            isHander = true;
        } else if (roleSet.contains("2") && isCreator) {
            isHander = true;
        } else if (roleSet.contains("3") && isProjectManager) {
            isHander = true;
        } else if (roleSet.contains("4") && isScoreManager) {
            isHander = true;
        }
        if (!isHander) {// 如果不是任何角色，则移除该操作，让该操作不可见、不可执行
            todoTaskSet.remove(operationKey);
        }
    }

    /**
     * 获取初始状态下的待执行任务集合。
     * 
     * @return 初始待执行任务集合
     */
    public static Set<String> getInitTodoTaskSet() {
        // Double-brace initialisation yields an anonymous HashSet subclass. Each call returns a
        // new instance that the caller can change freely.
        Set<String> resultSet = new HashSet<String>() {
            {
                this.add("clarify");
                this.add("signin");
                this.add("handle");
                this.add("entrust");
                this.add("terminate");
                this.add("encrypt");
                this.add("bidopen");
            }
        };
        return resultSet;
    }

}
