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
        DynamicObject stored = reload(bob);
        stored.getDynamicObjectCollection("entryentity").addNew().set("superior", boss.getLong("id"));
        save(stored);

        register("creator", SrcMyTaskCreateByCreator.class);
        register("superior", SrcMyTaskCreateBySuperior.class);
        run("creator");
        run("creator");
        assertEquals(List.of(id(bob) + ":1:true:3:A"), members());

        run("superior");
        assertEquals(List.of(id(bob) + ":1:true:3:A", id(boss) + ":1:true:3:A"), members());
    }

    @Test
    void referenceJoinsAsTypeTwo() {
        register("reference", SrcMyTaskCreateByReference.class);
        run("reference");
        assertEquals(List.of(id(bob) + ":2:true:3:A"), members());
    }
}
