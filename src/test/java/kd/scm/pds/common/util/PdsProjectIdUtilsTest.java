/*
 * Checks the sets of project ids gathered from project status, decisions, notices, messages and
 * score tasks. It also checks the ids related to an apply bill, the member and special-user rules
 * behind addProjectMemberFilter, and the filters built from opened packages and suppliers. Each
 * result is a plain Set or List compared as a whole, and optional QFilter arguments narrow the
 * candidates. visibleProjects runs the member filter over audited projects, so the parameter and
 * special-user rows saved before each call change its result.
 */
package kd.scm.pds.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.ParamUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.testsupport.StandInTest;

/** Project-id sets and permission filters (PdsProjectIdUtils, PdsBizRoleUtil, TndQuoteUtil, PdsBidOpenUtils). */
class PdsProjectIdUtilsTest extends StandInTest {

    private static long id(DynamicObject obj) {
        return obj.getLong("id");
    }

    @Test
    void projectIdsByStatusNoticesMessagesAndScores() {
        // a (bizstatus D) and b (openstatus B) are expected as terminated, and c is not. The
        // filter over {b, c} narrows the result to b.
        long a = id(saved("src_project", "bizstatus", "D"));
        long b = id(saved("src_project", "bizstatus", "E", "openstatus", "B"));
        long c = id(saved("src_project", "bizstatus", "C", "openstatus", "A"));
        assertEquals(Set.of(a, b), PdsProjectIdUtils.getTerminatedProjectIds(null));
        assertEquals(Set.of(b), PdsProjectIdUtils.getTerminatedProjectIds(new QFilter("id", "in", Set.of(b, c))));
        // Only the decision with bizstatus C is counted, not the one with B.
        long d = id(saved("src_decision", "bizstatus", "C"));
        saved("src_decision", "bizstatus", "B");
        assertEquals(Set.of(d), PdsProjectIdUtils.getDecisionProjectIds(null));

        // The audited notice with biztype 2 marks a as a source notice, and the one with biztype 5
        // marks b as a win notice. c's notice is unaudited and counts for neither.
        saved("sou_notice", "biztype", "2", "srcbillid", a, "billstatus", "C");
        saved("sou_notice", "biztype", "5", "srcbillid", b, "billstatus", "C");
        saved("sou_notice", "biztype", "D", "srcbillid", c, "billstatus", "A");
        assertEquals(Set.of(a), PdsProjectIdUtils.getSourceNoticeProjectIds(null));
        assertEquals(Set.of(b), PdsProjectIdUtils.getWinNoticeProjectIds(null));
        DynamicObject tpl = saved("pds_doctpl");
        // Only a has an audited record with cultivateportaltpl set. b has no template and c's
        // record is a draft, so neither is counted.
        saved("pds_noticesupplier", "project", a, "billstatus", "C", "cultivateportaltpl", tpl);
        saved("pds_noticesupplier", "project", b, "billstatus", "C");
        saved("pds_noticesupplier", "project", c, "billstatus", "A", "winportaltpl", tpl);
        assertEquals(Set.of(a), PdsProjectIdUtils.getWinMessageProjectIds(null));

        long me = RequestContext.get().getCurrUserId();
        // apt has basetype 4 and bid has basetype 1, and both are at bizstatus B. The rows below
        // vary scorer, agent and scored.
        DynamicObject apt = saved("src_scoretask", "basetype", "4", "bizstatus", "B");
        DynamicObject bid = saved("src_scoretask", "basetype", "1", "bizstatus", "B");
        saved("src_scoreanalyse", "project", a, "billid", apt, "scorer", me, "scored", "0");
        saved("src_scoreanalyse", "project", b, "billid", bid, "agent", me, "scored", "0");
        // c gives no id: its bid row has the user only as scorer, its apt row has another scorer,
        // and its own apt row is already scored "1".
        saved("src_scoreanalyse", "project", c, "billid", bid, "scorer", me, "scored", "0");
        saved("src_scoreanalyse", "project", c, "billid", apt, "scorer", me + 1, "scored", "0");
        saved("src_scoreanalyse", "project", c, "billid", apt, "scorer", me, "scored", "1");
        assertEquals(Set.of(a, b), PdsProjectIdUtils.getAllMyScoreProjectIds("0"));
    }

    @Test
    void applyBillCollectsItsProjectsAndDemandNumbers() {
        DynamicObject p1 = saved("src_project");
        DynamicObject apply = create("src_apply");
        // The second row has a blank source number and no project, and adds nothing to either set.
        for (Object[] r : new Object[][] {{"D1", p1}, {" ", null}}) {
            DynamicObject row = apply.getDynamicObjectCollection("entryentity").addNew();
            row.set("sourceno", r[0]);
            row.set("project", r[1]);
        }
        save(apply);
        long p2 = id(saved("src_project"));
        // p2 is linked only through a src_purlistf7 row whose sourcebillid is the apply id held as
        // a string.
        saved("src_purlistf7", "project", p2, "sourcebillid", apply.getString("id"));
        ExtPluginContext context = new ExtPluginContext();
        context.setBillObj(apply);
        context.setBillId(id(apply));
        Set<Long> applyIds = new HashSet<>();
        Set<Long> demandIds = new HashSet<>();
        Set<String> demandNos = new HashSet<>();
        Set<Long> projectIds = new HashSet<>();
        PdsProjectIdUtils.getAllRelatedBillIds(context, applyIds, demandIds, demandNos, projectIds);
        assertEquals(Set.of(id(p1), p2), projectIds);
        assertEquals(Set.of("D1"), demandNos);
        assertTrue(demandIds.isEmpty());
        // The related source bill ids are the apply bill's own id plus both project ids.
        assertEquals(Set.of(id(apply), id(p1), p2), PdsProjectIdUtils.getAllRelatedSrcBillIds(context));
    }

    @Test
    void memberFilterLimitsOrdinaryUsersToTheirProjects() {
        long me = RequestContext.get().getCurrUserId();
        // Only SYS001 lists src_project as a biz object. foreign is reached through SYS002 or
        // through an inactive row (entrystatus B).
        DynamicObject role = create("pds_bizrole", "number", "SYS001");
        role.getDynamicObjectCollection("entryentity").addNew().set("bizobject", "src_project");
        save(role);
        DynamicObject other = saved("pds_bizrole", "number", "SYS002");
        long mine = id(saved("src_project", "creator", me, "billstatus", "C"));
        long member = id(saved("src_project", "creator", me + 1, "billstatus", "C"));
        long foreign = id(saved("src_project", "creator", me + 1, "billstatus", "C"));
        saved("src_memberclarify", "project", member, "bidder", me, "bizrole", role, "entrystatus", "A");
        saved("src_memberclarify", "project", foreign, "agent", me, "bizrole", other, "entrystatus", "A");
        saved("src_memberclarify", "project", foreign, "bidder", me, "bizrole", role, "entrystatus", "B");
        // The member list keeps only member. The agent ids include foreign through its agent row.
        assertEquals(List.of(member), PdsBizRoleUtil.getProjMemberIDListByBizObj("src_project"));
        assertEquals(Set.of(member, foreign), TndQuoteUtil.getAgentProjectIds());

        // With the parameter on, the user sees projects they created plus member. Turning
        // isbidderauth off lifts the member limit and shows foreign too.
        assertEquals(Set.of(mine, member), visibleProjects());
        ParamUtil.setParam("0DUM2+6E41IA", "isbidderauth", false);
        assertEquals(Set.of(mine, member, foreign), visibleProjects());
        ParamUtil.setParam("0DUM2+6E41IA", "isbidderauth", true);
        // A special-user row that expired two days ago gives no special rights.
        saved("src_specialuser", "user", me, "bizrole", role, "duedate", new Date(System.currentTimeMillis() - 86400000L * 2));
        assertFalse(PdsBizRoleUtil.isSpecialUser("src_project"));
        // A special-user row without a due date lets the user see every audited project.
        saved("src_specialuser", "user", me, "bizrole", role);
        assertEquals(Set.of(mine, member, foreign), visibleProjects());
        assertFalse(PdsBizRoleUtil.isAllPermissionUser());
    }

    private static Set<Long> visibleProjects() {
        // Only audited projects are queried, so the member filter is checked on top of an existing
        // condition.
        QFilter filter = new QFilter("billstatus", "=", "C");
        PdsBizRoleUtil.addProjectMemberFilter(filter, "src_project");
        return QueryServiceHelper.query("src_project", "id", filter.toArray()).stream()
                .map(r -> r.getLong("id")).collect(Collectors.toSet());
    }

    @Test
    void openedPackagesAndSuppliersBecomeAListFilter() {
        DynamicObject pkg = saved("src_package");
        DynamicObject sup = saved("bd_supplier");
        saved("src_bidopenpackage", "billid", 7L, "package", pkg);
        saved("src_supplieropen", "billid", 8L, "supplier", sup);
        saved("src_supplieropen", "billid", 9L, "supplier", saved("bd_supplier"));
        // Bill id 9 is outside the filter, so its supplier is not collected. Bill ids fill the
        // first set, and packages and suppliers the other two.
        QFilter opened = new QFilter("billid", "in", Set.of(7L, 8L));
        Set<Long> p = new HashSet<>();
        Set<Long> k = new HashSet<>();
        Set<Long> s = new HashSet<>();
        PdsBidOpenUtils.getAllOpenIdsSet(opened, p, k, s);
        assertEquals(List.of(Set.of(7L, 8L), Set.of(id(pkg)), Set.of(id(sup))), List.of(p, k, s));

        // Every field in the filter carries the given "e." prefix.
        QFilter filter = PdsBidOpenUtils.getOpenIdsFilter(opened, "e.");
        Map<String, Object> row = new java.util.HashMap<>(Map.of("e.indextype.basetype", "2", "e.project", 8L,
                "e.package", 0L, "e.supplier", id(sup)));
        // Project 8 is among the opened bill ids, and the opened supplier passes with a package of
        // 0. Replacing the package with an unopened id makes the row fail.
        assertTrue(filter.test(path -> java.util.Collections.singletonList(row.get(path))));
        row.put("e.package", id(pkg) + 1);
        assertFalse(filter.test(path -> java.util.Collections.singletonList(row.get(path))));
        // No opened rows have bill id 1, so no filter is built and null is returned.
        assertNull(PdsBidOpenUtils.getOpenIdsFilter(new QFilter("billid", "=", 1L), "e."));

        DynamicObject project = saved("src_project");
        long mine = id(saved("src_purlistf7", "project", project, "supplier", sup));
        saved("src_purlistf7", "project", project, "supplier", saved("bd_supplier"));
        saved("src_purlistf7", "project", saved("src_project"), "supplier", sup);
        FormView view = new FormView("src_purlistf7");
        view.getModel().setValue("project", project);
        view.getModel().setValue("supplier", sup);
        // The filter takes both project and supplier from the view. Rows matching only one of
        // them, under another supplier or another project, are left out.
        assertEquals(List.of(mine), QueryServiceHelper.query("src_purlistf7", "id",
                TndQuoteUtil.getProjectAndSupplierFilter(view).toArray()).stream().map(r -> r.getLong("id")).toList());
    }
}
