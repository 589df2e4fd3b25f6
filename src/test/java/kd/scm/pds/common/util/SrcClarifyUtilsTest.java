/*
 * Checks the clarification roster of a project. It covers opening the benefit-clarification form
 * for the current user, summarising who has clarified or declared a benefit, and notifying members
 * only once. It also covers adding the creator and the creator's superior to the roster without
 * duplicates, and syncing the bid-open config's scorers into it. The member rows
 * (src_memberclarify) tie a project to a bidder with clarify, benefit, notify and score status
 * flags, and a component row of src_project_man records where each one is kept.
 */
package kd.scm.pds.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.scm.pds.common.testsupport.StandInTest;

class SrcClarifyUtilsTest extends StandInTest {

    /**
     * Saves a member row that is active (status A) and not yet notified. The isclarify flag is
     * true only for "1", and isbenifit is stored as given.
     */
    private static DynamicObject member(DynamicObject project, DynamicObject user, String isclarify, String isbenifit) {
        return saved("src_memberclarify", "project", project, "bidder", user, "isclarify", "1".equals(isclarify),
                "isbenifit", isbenifit, "isnotify", "0", "entrystatus", "A", "bizrole", 5L);
    }

    @Test
    void clarificationIsOpenedNotifiedAndSummarised() {
        DynamicObject project = saved("src_project", "billno", "P-1", "bidname", "Pumps");
        DynamicObject anna = saved("bos_user", "number", "anna", "name", "Anna");
        DynamicObject bob = saved("bos_user", "number", "bob", "name", "Bob");
        // The first user has not clarified and has benefit "2", while the second has clarified
        // with benefit "1".
        member(project, anna, "0", "2");
        member(project, bob, "1", "1");
        long projectId = project.getLong("id");

        RequestContext.getOrCreate().setCurrUserId(anna.getLong("id"));
        FormView view = new FormView("src_project");
        SrcClarifyUtils.openClarify(view, projectId, true);
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("pds_benefitclarify", shown.getFormId());
        assertEquals("P-1", shown.getCustomParams().get("billno"));

        Map<String, Object> status = SrcClarifyUtils.getClarifyStatus(projectId, 0L);
        // Not every member has clarified, so isclarify is false. The benefit flag is true, and the
        // message names the first user, the one still to clarify.
        assertEquals(Boolean.FALSE, status.get("isclarify"));
        assertEquals(Boolean.TRUE, status.get("isbenifit"));
        assertTrue(status.get("message").toString().contains("Anna"));

        Map<String, Object> notified = SrcClarifyUtils.notifyAllMember(view, projectId, "src_project_man");
        assertEquals(Boolean.TRUE, notified.get("succed"));
        assertEquals(2, MessageCenterServiceHelper.getSentMessages().size());
        assertFalse(QueryServiceHelper.exists("src_memberclarify", new QFilter("isnotify", "=", "0").toArray()));
        // The first notification reaches both members and marks them notified, so a second run has
        // no one to notify and reports failure.
        assertEquals(Boolean.FALSE, SrcClarifyUtils.notifyAllMember(view, projectId, "src_project_man").get("succed"));
    }

    @Test
    void creatorJoinsTheRosterOnceAsClarifiedMember() {
        DynamicObject boss = saved("bos_user", "number", "b", "name", "Boss");
        // The creator carries a phone and, in the entry, a superior. The tests expect both to be
        // copied into the roster.
        DynamicObject creator = create("bos_user", "number", "c", "name", "Creator", "phone", "555");
        creator.getDynamicObjectCollection("entryentity").addNew().set("superior", boss);
        save(creator);
        DynamicObject project = saved("src_project", "creator", creator);
        long projectId = project.getLong("id");

        assertTrue(SrcClarifyUtils.addCreatorToMember(project, projectId, "src_project_man", "1"));
        DynamicObject row = QueryServiceHelper.queryOne("src_memberclarify",
                "bidder.id,isclarify,isnotify,scorestatus,phone,billid", new QFilter("project", "=", projectId).toArray());
        assertEquals(creator.getLong("id"), row.getLong("bidder.id"));
        assertTrue(row.getBoolean("isclarify"));
        // The creator joins as a clarified member with score status 3 and the creator's phone. The
        // row's billid points at a src_project_man row whose parentid is the project id as a
        // string.
        assertEquals("3", row.getString("scorestatus"));
        assertEquals("555", row.getString("phone"));
        assertTrue(QueryServiceHelper.exists("src_project_man",
                new QFilter("id", "=", row.getLong("billid")).and("parentid", "=", String.valueOf(projectId)).toArray()));

        SrcClarifyUtils.addCreatorToMember(project, projectId, "src_project_man", "1");
        // A second add finds the creator already listed, so the roster still holds one row.
        assertEquals(1, QueryServiceHelper.query("src_memberclarify", "id",
                new QFilter("project", "=", projectId).toArray()).size());
        // With one roster row under that component, the expected sequence is 2.
        assertEquals(Arrays.asList(2), Arrays.asList(SrcClarifyUtils.deleteNullRowAndGetSeq(null, row.getLong("billid"))));

        // The creator's superior joins once, in the leader role of the app parameters.
        DynamicObject leader = saved("pds_bizrole", "number", "leader", "needmessage", true);
        Map<String, Object> leaderRole = new java.util.HashMap<>();
        leaderRole.put("masterid", leader.getLong("id"));
        // The leader role is read from the app parameters as a map whose masterid is the role's
        // id.
        kd.scm.common.util.ParamUtil.setParam("0DUM2+6E41IA", "leaderrole", leaderRole);
        assertTrue(SrcClarifyUtils.addCreatorSuperiorToMember(project, projectId, "src_project_man", "1"));
        // The second call finds the superior already listed and returns false, so the superior is
        // added only once.
        assertFalse(SrcClarifyUtils.addCreatorSuperiorToMember(project, projectId, "src_project_man", "1"));
        DynamicObject lead = QueryServiceHelper.queryOne("src_memberclarify", "bizrole,isclarify,needmessage",
                new QFilter("bidder", "=", boss.getLong("id")).toArray());
        assertEquals(leader.getLong("id"), lead.getLong("bizrole"));
        // The superior's row takes the leader role's id and its needmessage flag, and is marked as
        // clarified.
        assertTrue(lead.getBoolean("isclarify") && lead.getBoolean("needmessage"));
        assertEquals(2, QueryServiceHelper.query("src_memberclarify", "id",
                new QFilter("project", "=", projectId).toArray()).size());
    }

    @Test
    void scorersOfTheBidOpenConfigAreSyncedIntoTheRoster() {
        DynamicObject group = saved("pds_extdatagroup", "number", "C0218");
        DynamicObject tec = create("pds_extdata", "number", "C021801", "group", group);
        tec.set("id", 21801L);
        save(tec);
        DynamicObject project = saved("src_project", "name", "P");
        DynamicObject u1 = saved("bos_user", "number", "u1", "name", "U1");
        DynamicObject u2 = saved("bos_user", "number", "u2", "name", "U2");
        DynamicObject agent = saved("bos_user", "number", "a", "name", "Agent");
        // The config is tied to the project by billid. Its agent and its two scorers, stored as
        // multi-select entries, are the source of the roster rows.
        DynamicObject cfg = create("src_bidopenconfig", "billid", project.getLong("id"), "agent", agent);
        cfg.getDynamicObjectCollection("scorer").addNew().set("fbasedataid", u1);
        cfg.getDynamicObjectCollection("scorer").addNew().set("fbasedataid", u2);
        save(cfg);
        RequestContext.getOrCreate().setCurrUserId(u1.getLong("id"));

        assertTrue(SrcClarifyUtils.addScorerToReference(project.getLong("id"), "src_bidopenconfig", "src_project_man"));
        QFilter ofProject = new QFilter("project", "=", project.getLong("id"));
        assertEquals(2, QueryServiceHelper.query("src_memberclarify", "id", ofProject.toArray()).size());
        assertTrue(QueryServiceHelper.queryOne("src_memberclarify", "isclarify",
                new QFilter("project", "=", project.getLong("id")).and("bidder", "=", u1.getLong("id")).toArray()).getBoolean("isclarify"));
        QFilter ofU2 = new QFilter("project", "=", project.getLong("id")).and("bidder", "=", u2.getLong("id"));
        DynamicObject u2Row = QueryServiceHelper.queryOne("src_memberclarify", "id,agent.id", ofU2.toArray());
        // The other scorer's row records the config's agent.
        assertEquals(agent.getLong("id"), u2Row.getLong("agent.id"));

        // A re-run finds the stored scorers: nothing added, the same rows kept.
        assertFalse(SrcClarifyUtils.addScorerToReference(project.getLong("id"), "src_bidopenconfig", "src_project_man"));
        assertEquals(2, QueryServiceHelper.query("src_memberclarify", "id", ofProject.toArray()).size());
        // The re-run keeps the stored row of the second scorer under the same id, rather than
        // deleting and recreating it.
        assertEquals(u2Row.getLong("id"), QueryServiceHelper.queryOne("src_memberclarify", "id", ofU2.toArray()).getLong("id"));

        // Score status of the scorer's task only: config entry and scorer ids go to the handler's filters.
        project.set("billstatus", "C");
        project.set("openstatus", "G");
        save(project);
        SrcClarifyUtils.setMyTaskScoreStatus(Set.of(project.getLong("id")), Set.of(cfg.getLong("id")),
                Set.of(u2.getLong("id")), null);
        // Only the second scorer's row moves to score status 4, and the first keeps 0.
        assertEquals("4", QueryServiceHelper.queryOne("src_memberclarify", "scorestatus", ofU2.toArray()).getString("scorestatus"));
        assertEquals("0", QueryServiceHelper.queryOne("src_memberclarify", "scorestatus",
                new QFilter("bidder", "=", u1.getLong("id")).toArray()).getString("scorestatus"));
    }
}
