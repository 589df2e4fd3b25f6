/*
 * Looks up organisation and user relations through the platform's query, org and permission
 * services. getSuperiorIdByUserId finds a user's superior from the user's entry rows, and
 * getHasPermBizOrgId picks one business organisation for the current user and entity.
 * getAllLevelPurOrgIds expands a list of organisation ids by a scope code, delegating codes 3 and
 * 4 to getOrgByDirectSuperior and code 5 to getOrgBySuperior. Every org tree call passes the view
 * number "02".
 */
package kd.scm.pds.common.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.org.api.IOrgService;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * @Description 组织及用户相关工具类
 */
public class OrgAndUserUtils {
    /**
     * @param userId 用户id
     * @return 正职直属上级
     */
    public static long getSuperiorIdByUserId(long userId){
        // Each entry row of the user comes back as its own row. The first pass returns the
        // superior of the first row that is not part-time, even if that superior is 0. Failing
        // that, the first positive superior of any row is returned, otherwise 0. For rows
        // (part-time, 5) and (not part-time, 9) the result is 9.
        DynamicObjectCollection superiorRows = QueryServiceHelper.query("bos_user", "id,entryentity.ispartjob,entryentity.superior",
                new QFilter[]{new QFilter("id", "=", userId)});
        for(DynamicObject row : superiorRows){
            boolean ispartjob = row.getBoolean("entryentity.ispartjob");
            if(!ispartjob){
                long superiorId = row.getLong("entryentity.superior");
                return superiorId;
            }
        }
        for(DynamicObject row : superiorRows){
            long superiorId = row.getLong("entryentity.superior");
            if(superiorId > 0){
                return superiorId;
            }
        }
        return 0;
    }

    /**
     * 通过单据和实体
     * @param entityName 实体编码
     * @param orgViewType 组织形态
     * @return 单据绑有权限的组织
     */
    public static long getHasPermBizOrgId(String entityName, String orgViewType){
        // 业务组织
        IOrgService orgService = ServiceFactory.getService(IOrgService.class);
        // The result is one of the business orgs of orgViewType, chosen in order. It is the
        // current request org if that org is in the list, otherwise the first business org when
        // the user has all-org permission for entityName. Failing both, it is the first business
        // org the user has permission for, or 0 when none qualifies.
        List<Long> bizOrgIds = orgService.getAllOrgByViewNumber(orgViewType, false);
        if(CollectionUtils.isEmpty(bizOrgIds)){
            return 0;
        }
        // 当前组织是业务组织
        if(bizOrgIds.contains(RequestContext.get().getOrgId())){
            return RequestContext.get().getOrgId();
        }
        // 有全组织权限取第一个
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), null,
                entityName, "47150e89000000ac");
        if(hasPermOrgResult.hasAllOrgPerm()){
            return bizOrgIds.get(0);
        }
        // 用户有权限的取第一个
        List<Long> orgList = PdsCommonUtils.getIntersectList(bizOrgIds, hasPermOrgResult.getHasPermOrgs());
        if(null == orgList || orgList.size() == 0){
            return 0;
        }
        return orgList.get(0);
    }

    /**
     * @param currentOrgIds 当前组织ID
     * @param orgLevel 执行范围
     * @return 按执行范围获取的组织ID
     */
    public static List<Long> getAllLevelPurOrgIds(List<Long> currentOrgIds, String orgLevel){
        // Null or empty input returns a new empty list. Scope "1" and unknown codes return the
        // input list itself, and "2" adds all subordinates of the given orgs. A null orgLevel with
        // a non-empty list makes the switch throw NullPointerException.
        if(null == currentOrgIds || currentOrgIds.size() == 0){
            return new ArrayList<>();
        }
        switch(orgLevel){
            // 当前组织
            case "1":
                return currentOrgIds;
            // 当前组织及下级
            case "2":
                return OrgUnitServiceHelper.getAllSubordinateOrgs("02", currentOrgIds, true);
            // 同级及下级
            case "3":
            // 直接上级及下级
            case "4":
                return getOrgByDirectSuperior(currentOrgIds, orgLevel);
            // 所有上级
            case "5":
                return getOrgBySuperior(currentOrgIds);
        }
        return currentOrgIds;
    }

    /**
     * @param currentOrgIds 当前组织ID
     * @param orgLevel 执行范围:3-同级及下级;4-直接上级及下级
     * @return 根据当前组织及范围获取组织
     *
     */
    public static List<Long> getOrgByDirectSuperior(List<Long> currentOrgIds, String orgLevel){
        List<Long> allOrgIds = PdsCommonUtils.buildList(currentOrgIds);
        // 获取直接上级
        Map<Long, Long> directSuperiorOrgMap = OrgUnitServiceHelper.getDirectSuperiorOrg("02", currentOrgIds);
        for(long currentOrgId : currentOrgIds){
            // An org missing from the superior map is treated as its own parent, and a parent id
            // of 0 is replaced by 100000. Scope "3" passes false and scope "4" passes true to
            // getAllSubordinateOrgs. Results are appended without de-duplication, so an id can
            // appear more than once.
            long parentOrgId = directSuperiorOrgMap.getOrDefault(currentOrgId, currentOrgId);
            if(parentOrgId == 0){
                parentOrgId = 100000;
            }
            List<Long> parentOrgIds = new ArrayList<>();
            parentOrgIds.add(parentOrgId);
            if("3".equals(orgLevel)){
                allOrgIds.addAll(OrgUnitServiceHelper.getAllSubordinateOrgs("02", parentOrgIds, false));
            } else {
                allOrgIds.addAll(OrgUnitServiceHelper.getAllSubordinateOrgs("02", parentOrgIds, true));
            }
        }
        return allOrgIds;
    }

    /**
     * @param currentOrgIds 当前组织ID
     * @return 根据当前组织获取所有上级组织
     */
    public static List<Long> getOrgBySuperior(List<Long> currentOrgIds){
        List<Long> allOrgIds = PdsCommonUtils.buildList(currentOrgIds);
        // The set is seeded with the starting ids, so each superior is appended once, in the order
        // returned; orgs with no superiors are skipped.
        Set<Long> dedup = new HashSet<>(allOrgIds);
        // 获取所有上级组织
        Map<Long, List<Long>> superiorOrgMap = OrgUnitServiceHelper.getAllSuperiorOrgs("02", currentOrgIds);
        for(long currentOrgId : currentOrgIds){
            List<Long> superiorOrgIds = superiorOrgMap.get(currentOrgId);
            if(null == superiorOrgIds || superiorOrgIds.isEmpty()){
                continue;
            }
            for(Long superiorOrgId : superiorOrgIds){
                if(dedup.add(superiorOrgId)){
                    allOrgIds.add(superiorOrgId);
                }
            }
        }
        return allOrgIds;
    }
}
