// Stand-in for the host platform: list permission filters: an entity with an "org" field is limited to the user's permitted orgs.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserService;

public class PermissionFilterUtil {

    public static List<QFilter> getListPermissionFilters(MainEntityType entityType, boolean checkOrg, String appId,
            Map<String, Object> customParams, UserService userService) {
        List<QFilter> filters = new ArrayList<>();
        if (!checkOrg || entityType == null || !entityType.getProperties().containsKey("org")) {
            return filters;
        }
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userService.getCurrUserId(), appId,
                entityType.getName(), "47150e89000000ac");
        if (!result.hasAllOrgPerm()) {
            filters.add(new QFilter("org", "in", result.getHasPermOrgs()));
        }
        return filters;
    }
}
