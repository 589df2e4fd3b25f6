// Stand-in for the host platform: org permissions per user from a settable map; a user without an entry has all-org permission.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class PermissionServiceHelper {

    /** user id -> (entity number or "*") -> permitted org ids. */
    private static final Map<Long, Map<String, List<Long>>> GRANTS = new ConcurrentHashMap<>();

    /** Restricts the user to these orgs for the entity ("*" or null: every entity). */
    public static void setPermOrgs(long userId, String entityNum, List<Long> orgIds) {
        GRANTS.computeIfAbsent(userId, u -> new ConcurrentHashMap<>())
                .put(entityNum == null ? "*" : entityNum, new ArrayList<>(orgIds));
    }

    public static void clear() {
        GRANTS.clear();
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        Map<String, List<Long>> grants = GRANTS.get(userId);
        List<Long> orgs = grants == null ? null : grants.getOrDefault(entityNum, grants.get("*"));
        if (orgs == null) {
            return new HasPermOrgResult(true, OrgUnitServiceHelper.getAllOrgIds());
        }
        return new HasPermOrgResult(false, new ArrayList<>(orgs));
    }
}
