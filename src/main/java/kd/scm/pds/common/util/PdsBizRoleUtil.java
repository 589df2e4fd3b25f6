/*
 * Answers which projects and records the current user may see from bid-team membership and
 * special-user grants. Business roles are found by the entity keys they cover in pds_bizrole.
 * Member rows in src_memberclarify then give the user's project ids. Active grants in
 * src_specialuser decide whether the user is exempt. addProjectMemberFilter joins these checks and
 * narrows a caller's filter in place.
 */
package kd.scm.pds.common.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.ParamUtil;
import kd.scm.pds.common.enums.BidTypeEnums;

public class PdsBizRoleUtil {

    /**
     * Only member rows with one of these entry statuses count as membership.
     */
    private static final String[] entryStatus = {"A", "C", "D", "E"};

    public static List<Long> getProjMemberIDListByBizObj(String entityKey){
        return getProjMemberIDListByBizObj(PdsCommonUtils.buildSet(entityKey));
    }
    /**
     * 根据单据标识（包可见字段）查询登录用户关联的抽标组成员的项目id
     *
     * @param entityKeys
     */
    public static List<Long> getProjMemberIDListByBizObj(Set<String> entityKeys) {
        Set<Long> roleIds = getBizRoleIdsByEntityKeys(entityKeys);
        long userId = RequestContext.get().getCurrUserId();
        // The user matches as either the bidder or the agent on the member row.
        QFilter userFilter = new QFilter("bidder", QCP.equals, userId)
                .or("agent", QCP.equals, userId);
        // A row also qualifies through its business type being the BIZ type, even when its role
        // covers none of the entity keys.
        QFilter roleFilter = new QFilter("bizrole", QCP.in, roleIds)
                .or("biztype.fbasedataid", QCP.equals, BidTypeEnums.BIZ.getId());
        QFilter statusFilter = new QFilter("entrystatus", QCP.in, entryStatus);
        QFilter memberFilter = statusFilter.and(userFilter).and(roleFilter);
        DynamicObjectCollection rows = QueryServiceHelper.query("src_memberclarify", "project.id", new QFilter[]{memberFilter});
        // One user can have several member rows per project, so distinct leaves each project id
        // once.
        return rows.stream().map(e -> e.getLong("project.id")).distinct().collect(Collectors.toList());
    }
    /**
     * 查询单据标识包含指定单据的业务角色ids
     * @param entityKeys
     */
    public static Set<Long> getBizRoleIdsByEntityKeys(Set<String> entityKeys){
        QFilter qfilters = new QFilter("entryentity.bizobject", QCP.in, entityKeys);
        DynamicObjectCollection rows = QueryServiceHelper.query("pds_bizrole", "id", new QFilter[]{qfilters});
        return rows.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * 判断当前登录用户组成员是否拥有指定单据类型的特权用户
     * @param entityKey
     */
    public static boolean isSpecialUser(String entityKey){
        return isSpecialUserByEntitys(entityKey);
    }
    /**
     * 判断当前登录用户组成员是否拥有指定单据类型的特权用户
     * @param entityKeys
     */
    public static boolean isSpecialUserByEntitys(String ... entityKeys){
        QFilter roleFilter = new QFilter("entryentity.bizobject", QCP.in, entityKeys);
        DynamicObjectCollection roleCols = QueryServiceHelper
                .query("pds_bizrole", "id", new QFilter[]{roleFilter});
        List<Long> roleIdList = kd.scm.common.util.DynamicObjectUtil.col2ListId(roleCols, "id");
        // Adding 0 lets a grant whose bizrole is 0 count for any entity, the same grant
        // isAllPermissionUser looks for.
        roleIdList.add(0L);
        return isSpecialUser(roleIdList);
    }

    /**
     * 判断当前用户可以查看项目下所有单据
     */
    public static boolean isAllPermissionUser(){
        List<Long> roleIdList = new ArrayList<>(1);
        roleIdList.add(0L);
        return isSpecialUser(roleIdList);
    }

    /**
     * 根据业务单据标识给单据filter增加只能查看当前项目下单据的条件
     * @param entityKey
     */
    public static void addProjectMemberFilter(QFilter filter, String entityKey){
        // A missing parameter is treated like true, so the restriction applies unless the
        // parameter is explicitly false.
        Object isbidderAuth = ParamUtil.getParamObj("0DUM2+6E41IA", "isbidderauth");
        if((null == isbidderAuth || (boolean) isbidderAuth) &&  !isSpecialUser(entityKey)){
            // The caller's filter is changed in place: besides records the user created, only ids
            // in the user's member project list pass, so the filter is expected to be on a project
            // entity.
            filter.and(new QFilter("creator", "=", RequestContext.get().getCurrUserId())
                    .or("id", "in", getProjMemberIDListByBizObj(entityKey)));
        }
    }

    /**
     * 判断当前登录用户是否在抽标组特权用户中
     * @param roleIdList
     */
    public static boolean isSpecialUser(List<Long> roleIdList){
        // A grant counts only when it is for this user, one of the given roles, enabled, in status
        // C, and has no due date or one not before today.
        QFilter filter = new QFilter("user", QCP.equals, RequestContext.get().getCurrUserId());
        filter.and("bizrole", QCP.in, roleIdList);
        filter.and("enable", QCP.equals, "1");
        filter.and("status", QCP.equals, "C");
        Date currentDate = SrcDateUtils.getCurrentDate();
        filter.and(new QFilter("duedate", "is null", currentDate).or("duedate",QCP.greater_equals, currentDate));
        return QueryServiceHelper.exists("src_specialuser", filter.toArray());
    }
}
