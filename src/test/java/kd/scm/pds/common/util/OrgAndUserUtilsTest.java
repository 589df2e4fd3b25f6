/*
 * Checks user and organisation lookups. A user's superior is read from their job rows. The
 * purchase org ids returned depend on a level code, worked out on a small org tree set up in view
 * "02". A permitted business org is chosen from view "10" using the current org and the permission
 * lists set on the service helpers.
 */
package kd.scm.pds.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.pds.common.testsupport.StandInTest;

/** Organisation and user lookups (OrgAndUserUtils). */
class OrgAndUserUtilsTest extends StandInTest {

    /**
     * The varargs come in pairs of (ispartjob, superior), and each pair becomes one job row on the
     * saved user.
     */
    private static long user(Object... jobs) {
        DynamicObject user = create("bos_user");
        for (int i = 0; i < jobs.length; i += 2) {
            DynamicObject row = user.getDynamicObjectCollection("entryentity").addNew();
            row.set("ispartjob", jobs[i]);
            row.set("superior", jobs[i + 1]);
        }
        return save(user).getLong("id");
    }

    @Test
    void superiorComesFromTheMainJobElseAnyPartTimeJob() {
        // The main job's superior 6 wins over part-time superior 5, even though the part-time row
        // comes first.
        assertEquals(6L, OrgAndUserUtils.getSuperiorIdByUserId(user(true, 5L, false, 6L)));
        // With no main job, the part-time row whose superior is 0 is skipped and 7 is used.
        assertEquals(7L, OrgAndUserUtils.getSuperiorIdByUserId(user(true, 0L, true, 7L)));
        // A user without job rows gives 0.
        assertEquals(0L, OrgAndUserUtils.getSuperiorIdByUserId(user()));
    }

    @Test
    void orgsByLevelAndPermittedBusinessOrg() {
        // Pairs are (id, parent): 1 is the root, 2 and 3 are its children, 4 is under 2 and 5 is
        // under 3.
        long[][] tree = {{1, 0}, {2, 1}, {3, 1}, {4, 2}, {5, 3}};
        for (long[] org : tree) {
            OrgUnitServiceHelper.putOrg("02", org[0], org[1]);
        }
        // Level "1" returns only the given org.
        assertEquals(List.of(2L), OrgAndUserUtils.getAllLevelPurOrgIds(List.of(2L), "1"));
        // Level "2" adds the direct children, so 2 gives [2, 4].
        assertEquals(List.of(2L, 4L), OrgAndUserUtils.getAllLevelPurOrgIds(List.of(2L), "2"));
        // Level "3" gives 2, 3, 4 and 5, the whole tree below root 1; only set membership is
        // checked.
        assertEquals(Set.of(2L, 3L, 4L, 5L), new HashSet<>(OrgAndUserUtils.getAllLevelPurOrgIds(List.of(2L), "3")));
        // Level "4" gives the whole tree including root 1.
        assertEquals(Set.of(1L, 2L, 3L, 4L, 5L), new HashSet<>(OrgAndUserUtils.getAllLevelPurOrgIds(List.of(2L), "4")));
        // Level "5" walks up from 4 through its parents in order: 4, 2, 1.
        assertEquals(List.of(4L, 2L, 1L), OrgAndUserUtils.getAllLevelPurOrgIds(List.of(4L), "5"));
        assertEquals(List.of(), OrgAndUserUtils.getAllLevelPurOrgIds(List.of(), "5"));

        for (long org : new long[] {20, 30, 40}) {
            OrgUnitServiceHelper.putOrg("10", org, 0);
        }
        // The current org 30 belongs to view "10", so it is returned directly.
        RequestContext.get().setOrgId(30L);
        assertEquals(30L, OrgAndUserUtils.getHasPermBizOrgId("src_project", "10"));
        RequestContext.get().setOrgId(1L);
        // Org 1 is not in view "10", so the first org of that view, 20, is expected while no
        // permission list is set.
        assertEquals(20L, OrgAndUserUtils.getHasPermBizOrgId("src_project", "10"));
        PermissionServiceHelper.setPermOrgs(RequestContext.get().getCurrUserId(), "src_project", List.of(1L, 40L));
        // Among the permitted orgs only 40 is in view "10".
        assertEquals(40L, OrgAndUserUtils.getHasPermBizOrgId("src_project", "10"));
        PermissionServiceHelper.setPermOrgs(RequestContext.get().getCurrUserId(), "src_project", List.of(1L));
        // When no permitted org is in the view, or the view has no orgs, the result is 0.
        assertEquals(0L, OrgAndUserUtils.getHasPermBizOrgId("src_project", "10"));
        assertEquals(0L, OrgAndUserUtils.getHasPermBizOrgId("src_project", "99"));
    }
}
