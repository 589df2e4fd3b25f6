/*
 * Static helpers for task records (src_memberclarify). A caller usually loads the selected task
 * and its review base types into the context first. It then uses getMyTaskUserFilter to limit
 * which tasks the current user may handle for an operation. The allowed roles come from an
 * application parameter, and the base types decide which bidder field counts as the score manager.
 * Other helpers load full tasks for saving, compute a bill's next entry sequence, build the
 * score-detail filter for a task, and copy role users from the project's existing tasks onto a new
 * one.
 */
package kd.scm.pds.common.mytask;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.sdk.annotation.SdkPublic;
import org.apache.commons.lang3.StringUtils;

/**
 * 我的任务（src_memberclarify）公共方法：任务加载、评审基础类型、可办理角色与过滤条件、角色用户
 * <p>
 * 角色编码："1" 投标人/授权委托人，"2" 项目创建人，"3" 项目负责人（bidder1），"4" 评标负责人（按基础类型取 bidder2/bidder3/bidder4）。
 */
@SdkPublic
public class SrcMyTaskFacade {

    private static final String MYTASK_ENTITY = "src_memberclarify";

    /** 业务类型（pds_extdata）分组编码，编码为分组编码加基础类型，如 C021804 */
    private static final String BIZTYPE_GROUP = "C0218";

    /** 所有角色编码 */
    private static final String[] ALL_ROLES = { "1", "2", "3", "4" };

    /** 角色用户字段 */
    private static final String[] ROLE_USER_FIELDS = { "bidder1", "bidder2", "bidder3", "bidder4" };

    /**
     * 加载选中的任务（第一个选中id）及其评审基础类型，放入上下文
     *
     * @param context 上下文
     */
    public static void getMyTaskObjAndBaseTypeSet(SrcMyTaskContext context) {
        Set<Long> selectIds = context.getSelectIds();
        if (null == selectIds || selectIds.isEmpty()) {
            return;
        }
        // Only one task is loaded, even when several ids are selected.
        long myTaskId = selectIds.iterator().next();
        DynamicObject myTaskObj = BusinessDataServiceHelper.loadSingle(myTaskId, MYTASK_ENTITY);
        context.setMyTaskObj(myTaskObj);
        // A task that fails to load is still set, and getBaseTypeSet then returns an empty set.
        context.setBaseTypeSet(getBaseTypeSet(myTaskObj));
    }

    /**
     * 任务的评审基础类型：任务业务类型（biztype，pds_extdata）的参数值，未设置参数值时取编码去掉分组编码后的部分
     *
     * @param myTaskObj 任务
     * @return 基础类型集合，从不为null
     */
    public static Set<String> getBaseTypeSet(DynamicObject myTaskObj) {
        Set<String> baseTypeSet = new HashSet<>(4);
        if (null == myTaskObj) {
            return baseTypeSet;
        }
        DynamicObjectCollection bizTypeRows = myTaskObj.getDynamicObjectCollection("biztype");
        if (null == bizTypeRows || bizTypeRows.isEmpty()) {
            return baseTypeSet;
        }
        Set<Long> bizTypeIds = new HashSet<>(bizTypeRows.size());
        for (DynamicObject row : bizTypeRows) {
            long bizTypeId = row.getLong("fbasedataid_id");
            // Zero ids are dropped, and duplicates collapse in the set.
            if (bizTypeId != 0) {
                bizTypeIds.add(bizTypeId);
            }
        }
        if (bizTypeIds.isEmpty()) {
            return baseTypeSet;
        }
        DynamicObjectCollection extRows = QueryServiceHelper.query("pds_extdata", "number,paramvalue",
                new QFilter[] { new QFilter("id", QCP.in, bizTypeIds) });
        for (DynamicObject extRow : extRows) {
            // paramvalue takes precedence. The number is used only when it is blank.
            String baseType = extRow.getString("paramvalue");
            if (StringUtils.isBlank(baseType)) {
                String number = extRow.getString("number");
                // A bare "C0218" is skipped by the length check. A non-numeric suffix makes
                // Integer.parseInt throw NumberFormatException.
                if (null != number && number.startsWith(BIZTYPE_GROUP) && number.length() > BIZTYPE_GROUP.length()) {
                    // C021804 gives "4"
                    baseType = String.valueOf(Integer.parseInt(number.substring(BIZTYPE_GROUP.length())));
                }
            }
            if (StringUtils.isNotBlank(baseType)) {
                // Values are trimmed and duplicates collapse, so " 4" and "4" count once.
                baseTypeSet.add(baseType.trim());
            }
        }
        return baseTypeSet;
    }

    /**
     * 当前用户可办理该操作的任务过滤条件：当前用户担任该操作任一可办理角色
     *
     * @param opKey 操作标识（entrust、terminate）
     * @param baseTypeSet 任务的评审基础类型
     * @return 过滤条件；无可办理角色时返回不匹配任何任务的条件
     */
    public static QFilter getMyTaskUserFilter(String opKey, Set<String> baseTypeSet) {
        Set<String> roleSet = getMyTaskOperationRoleSet(opKey);
        if (roleSet.isEmpty()) {
            // No saved task has id zero, so an empty role set hides every task rather than lifting
            // the restriction.
            return new QFilter("id", QCP.equals, 0L);
        }
        Long userId = Long.valueOf(RequestContext.get().getCurrUserId());
        QFilter userFilter = null;
        if (roleSet.contains("1")) {
            // Role conditions are joined with OR. Roles {"1","3"} give bidder = user OR agent =
            // user OR bidder1 = user.
            userFilter = or(userFilter, new QFilter("bidder", QCP.equals, userId).or("agent", QCP.equals, userId));
        }
        if (roleSet.contains("2")) {
            userFilter = or(userFilter, new QFilter("project.creator", QCP.equals, userId));
        }
        if (roleSet.contains("3")) {
            userFilter = or(userFilter, new QFilter("bidder1", QCP.equals, userId));
        }
        if (roleSet.contains("4")) {
            userFilter = or(userFilter, new QFilter(getScoreManagerField(baseTypeSet), QCP.equals, userId));
        }
        // When the roles hold only unknown codes such as "5", no condition is built and null is
        // returned.
        return userFilter;
    }

    /**
     * 可办理该操作的角色编码，取应用参数 "&lt;opKey&gt;role"（多选，如 ",1,3,"）；参数未设置时所有角色均可办理
     *
     * @param opKey 操作标识
     * @return 角色编码集合，从不为null
     */
    public static Set<String> getMyTaskOperationRoleSet(String opKey) {
        Set<String> roleSet = new HashSet<>(4);
        if (StringUtils.isBlank(opKey)) {
            return roleSet;
        }
        // The parameter key is the operation key plus "role", for example entrustrole.
        Object paramValue = ParamUtil.getParamObj("0DUM2+6E41IA", opKey + "role");
        // An unset parameter allows all four roles. A parameter set but empty yields an empty set,
        // and then no task matches.
        if (null == paramValue) {
            for (String role : ALL_ROLES) {
                roleSet.add(role);
            }
            return roleSet;
        }
        // The value may come as a collection or as a string. A string ",1,3," splits into blanks,
        // which addRole drops, giving {"1","3"}.
        if (paramValue instanceof Collection) {
            for (Object role : (Collection<?>) paramValue) {
                addRole(roleSet, role);
            }
        } else {
            for (String role : String.valueOf(paramValue).split(",")) {
                addRole(roleSet, role);
            }
        }
        return roleSet;
    }

    /**
     * 按id加载任务（可保存的完整对象）
     *
     * @param handleIds 任务id
     * @return 任务，无id时为空数组
     */
    public static DynamicObject[] getMyTaskByHandleIds(Set<Long> handleIds) {
        if (null == handleIds || handleIds.isEmpty()) {
            return new DynamicObject[0];
        }
        String selectFields = DynamicObjectUtil.getSelectfields(MYTASK_ENTITY, false);
        return BusinessDataServiceHelper.load(MYTASK_ENTITY, selectFields,
                new QFilter[] { new QFilter("id", QCP.in, handleIds) });
    }

    /**
     * 单据下任务的下一个分录序号（最大序号加一，无任务时为1）
     *
     * @param billId 单据id
     * @return 序号
     */
    public static int getBillEntrySeq(long billId) {
        DynamicObjectCollection rows = QueryServiceHelper.query(MYTASK_ENTITY, "fseq",
                new QFilter[] { new QFilter("billid", QCP.equals, billId) });
        int maxSeq = 0;
        for (DynamicObject row : rows) {
            // Every row is scanned for the maximum. Sequences 1, 2 and 5 give 6.
            maxSeq = Math.max(maxSeq, row.getInt("fseq"));
        }
        return maxSeq + 1;
    }

    /**
     * 任务对应的评分明细（src_scoreanalyse）过滤条件：同项目、同来源分录、评分人为任务处理人，且属于任务的评审基础类型
     *
     * @param myTaskObj 任务
     * @param baseTypeSet 评审基础类型
     * @return 过滤条件
     */
    public static QFilter getScoreTaskFilter(DynamicObject myTaskObj, Set<String> baseTypeSet) {
        QFilter qfilter = new QFilter("project", QCP.equals, myTaskObj.getLong("project.id"));
        qfilter.and("srcentryid", QCP.equals, myTaskObj.getLong("srcentryid"));
        qfilter.and("scorer", QCP.equals, myTaskObj.getLong("bidder.id"));
        // With no base types, the filter does not restrict by base type at all.
        if (null != baseTypeSet && !baseTypeSet.isEmpty()) {
            qfilter.and("billid.basetype", QCP.in, baseTypeSet);
        }
        return qfilter;
    }

    /**
     * 新任务的角色用户（项目负责人、评标负责人、授权委托人）取同一项目已有任务的角色用户
     *
     * @param projectId 项目id
     * @param newMyTaskObj 新任务
     */
    public static void setBizRoleUser(long projectId, DynamicObject newMyTaskObj) {
        if (projectId == 0 || null == newMyTaskObj) {
            return;
        }
        QFilter qfilter = new QFilter("project", QCP.equals, projectId);
        long newId = PdsCommonUtils.object2Long(newMyTaskObj.getPkValue());
        // The new task is excluded from the query only when it already has a non-zero id.
        if (newId != 0) {
            qfilter.and("id", "!=", newId);
        }
        // Rows are ordered by id, so the earliest existing task with a non-zero value supplies
        // each field.
        DynamicObjectCollection rows = QueryServiceHelper.query(MYTASK_ENTITY, "id,bidder,agent,"
                + String.join(",", ROLE_USER_FIELDS), qfilter.toArray(), "id");
        // Each role field is chosen on its own, so bidder1 and bidder4 may come from different
        // tasks. Values already on the new task are overwritten.
        for (String field : ROLE_USER_FIELDS) {
            for (DynamicObject row : rows) {
                long userId = row.getLong(field);
                if (userId != 0) {
                    newMyTaskObj.set(field, userId);
                    break;
                }
            }
        }
        // 授权委托人：同一处理人在该项目已有的委托人
        long bidderId = getUserId(newMyTaskObj.get("bidder"));
        // An agent is copied only when the new task has a bidder but no agent, and only from an
        // existing task with the same bidder.
        if (bidderId != 0 && getUserId(newMyTaskObj.get("agent")) == 0) {
            for (DynamicObject row : rows) {
                if (row.getLong("bidder") == bidderId && row.getLong("agent") != 0) {
                    newMyTaskObj.set("agent", row.getLong("agent"));
                    break;
                }
            }
        }
    }

    private static long getUserId(Object user) {
        // Accepts either a loaded reference object or a raw id value.
        if (user instanceof DynamicObject) {
            return PdsCommonUtils.object2Long(((DynamicObject) user).getPkValue());
        }
        return PdsCommonUtils.object2Long(user);
    }

    private static String getScoreManagerField(Set<String> baseTypeSet) {
        // "4" takes precedence over "7", so {"4","7"} gives bidder2. Anything else, including null
        // or empty, gives bidder4.
        if (null != baseTypeSet && baseTypeSet.contains("4")) {
            return "bidder2";
        } else if (null != baseTypeSet && baseTypeSet.contains("7")) {
            return "bidder3";
        }
        return "bidder4";
    }

    private static QFilter or(QFilter left, QFilter right) {
        // The first call, with no filter so far, returns the right-hand filter itself.
        return null == left ? right : left.or(right);
    }

    private static void addRole(Set<String> roleSet, Object role) {
        if (null == role) {
            return;
        }
        String value = String.valueOf(role);
        if (StringUtils.isNotBlank(value)) {
            roleSet.add(value.trim());
        }
    }
}
