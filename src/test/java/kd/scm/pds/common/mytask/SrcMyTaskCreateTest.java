/*
 * Checks the task creators that PdsOpenControlFacade.taskProcess runs by plugin number: creator,
 * superior, reference and scorer. Each run builds a context with the project as task object and
 * compkey src_project_man. members() lists the project's tasks as
 * "bidder:type:issignin:scorestatus:entrystatus" ordered by bidder id. Running a creator twice
 * checks that it adds no duplicates, and the scorer test also checks that removing someone from
 * the config removes their task on the next run.
 */
package kd.scm.pds.common.mytask;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.opencontrol.PdsOpenControlFacade;

class SrcMyTaskCreateTest extends MyTaskTestBase {

    /**
     * Sorted by bidder id, so expected lists follow the order in which the users were saved.
     */
    private List<String> members() {
        return QueryServiceHelper.query("src_memberclarify", "bidder,type,issignin,scorestatus,entrystatus",
                new QFilter("project", "=", id(project)).toArray(), "bidder").stream()
                .map(r -> r.getLong("bidder") + ":" + r.getString("type") + ":" + r.getBoolean("issignin") + ":"
                        + r.getString("scorestatus") + ":" + r.getString("entrystatus"))
                .collect(Collectors.toList());
    }

    private void run(String number) {
        SrcMyTaskContext context = new SrcMyTaskContext();
        context.setMyTaskObj(project);
        context.setProjectId(id(project));
        context.setCompkey("src_project_man");
        PdsOpenControlFacade.taskProcess(context, number);
    }

    @Test
    void creatorAndSuperiorBecomeSignedInMembersOnce() {
        DynamicObject boss = saved("bos_user", "name", "Boss");
        // Makes boss bob's superior through a row in bob's stored user entry.
        DynamicObject stored = reload(bob);
        stored.getDynamicObjectCollection("entryentity").addNew().set("superior", boss.getLong("id"));
        save(stored);

        register("creator", SrcMyTaskCreateByCreator.class);
        register("superior", SrcMyTaskCreateBySuperior.class);
        run("creator");
        run("creator");
        // Two runs leave exactly one task for the creator bob: type 1, signed in, score status 3,
        // status A.
        assertEquals(List.of(id(bob) + ":1:true:3:A"), members());

        run("superior");
        // The superior run adds boss with the same values and leaves bob's task untouched.
        assertEquals(List.of(id(bob) + ":1:true:3:A", id(boss) + ":1:true:3:A"), members());
    }

    @Test
    void referenceJoinsAsTypeTwo() {
        register("reference", SrcMyTaskCreateByReference.class);
        run("reference");
        // The reference creator adds the project creator as a type "2" member.
        assertEquals(List.of(id(bob) + ":2:true:3:A"), members());
    }

    @Test
    void scorersOfTheBidOpenConfigJoinAndLeaveWithIt() {
        DynamicObject group = saved("pds_extdatagroup", "number", "C0218");
        // The scorer tasks are expected to point their biztype at this pds_extdata item, 21801.
        saved("pds_extdata", "id", 21801L, "group", group, "number", "C021801", "paramvalue", "1");
        // ann and cid are the config's scorers; the config names the project as billid, bob as
        // agent and package K1.
        DynamicObject config = config(ann, cid);
        config.set("billid", id(project));
        config.set("agent", bob);
        config.set("package", saved("src_package", "packagename", "K1"));
        save(config);
        register("scorer", SrcMyTaskCreateByScorer.class);

        run("scorer");
        run("scorer");
        List<DynamicObject> rows = QueryServiceHelper.query("src_memberclarify",
                "bidder,type,srcentryid,note,agent,isnotify,biztype.fbasedataid",
                new QFilter("project", "=", id(project)).toArray(), "bidder").stream().collect(Collectors.toList());
        assertEquals(2, rows.size());
        assertEquals(id(ann), rows.get(0).getLong("bidder"));
        // Only ann's row (first by bidder id) has isnotify "1".
        assertEquals("1", rows.get(0).getString("isnotify"));
        assertEquals("0", rows.get(1).getString("isnotify"));
        for (DynamicObject row : rows) {
            assertEquals("3", row.getString("type"));
            assertEquals(id(config), row.getLong("srcentryid"));
            // The note is the package prefix followed by the package name K1.
            assertEquals("标段：K1", row.getString("note"));
            assertEquals(id(bob), row.getLong("agent"));
            assertEquals(21801L, row.getLong("biztype.fbasedataid"));
        }

        DynamicObject stored = reload(config);
        // After cid is removed from the saved config, the next run keeps only ann's type 3 task,
        // which is not signed in and has score status 0.
        stored.getDynamicObjectCollection("scorer").removeIf(r -> r.getLong("fbasedataid_id") == id(cid));
        save(stored);
        run("scorer");
        assertEquals(List.of(id(ann) + ":3:false:0:A"), members());
    }
}
