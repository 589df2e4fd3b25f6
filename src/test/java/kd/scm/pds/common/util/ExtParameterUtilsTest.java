/*
 * Checks how configurable values are read. Flow parameters sit in a pds_flowconfig entry and can
 * be overridden per project through src_extendparam records. App parameters are set with ParamUtil
 * and split into sets. Sort text is kept in pds_orderby records. A separate rule decides whether a
 * project or invitation letter is invited by parameter. App parameters use one shared key, so each
 * test resets what it sets, or checks only values it set itself.
 */
package kd.scm.pds.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.util.ParamUtil;
import kd.scm.pds.common.testsupport.StandInTest;

/** Configurable parameters (ExtParameterUtils, PdsParameterUtils, PdsOrderByUtils). */
class ExtParameterUtilsTest extends StandInTest {

    @Test
    void flowParameterIsReadPerProjectAndCachedWithoutLeakingToOtherProjects() {
        // The parameter is found by its number, and the flow row below gives it the flow-level
        // value "1".
        DynamicObject param = saved("pds_extdata", "number", "isAddInviteSupplier");
        DynamicObject flow = create("pds_flowconfig", "number", "F1");
        DynamicObject row = flow.getDynamicObjectCollection("entryentity_para").addNew();
        row.set("parameter", param);
        row.set("paramvalue", "1");
        long flowId = save(flow).getLong("id");
        DynamicObject projectA = saved("src_project", "name", "A");
        DynamicObject projectB = saved("src_project", "name", "B");
        // Only project A gets an override, with value "2"; project B keeps the flow value.
        saved("src_extendparam", "project", projectA, "parameter", param, "paramvalue", "2");

        assertEquals("2", ExtParameterUtils.getExtParameterValueById("pds_flowconfig", flowId, "isAddInviteSupplier",
                "0", projectA.getLong("id")));
        // Project B falls back to the flow row's "1" because it has no override record.
        assertEquals("1", ExtParameterUtils.getExtParameterValueById("pds_flowconfig", flowId, "isAddInviteSupplier",
                "0", projectB.getLong("id")));
        // A second read for A after B must still give "2", so a cached value for one project
        // cannot answer for another.
        assertEquals("2", ExtParameterUtils.getExtParameterValueById("pds_flowconfig", flowId, "isAddInviteSupplier",
                "0", projectA.getLong("id")));
        // A parameter that is neither on the flow nor overridden gives the caller's default "9".
        assertEquals("9", ExtParameterUtils.getExtParameterValueById("pds_flowconfig", flowId, "other", "9", 0));
        assertTrue(ExtParameterUtils.convertToBoolen("true"));
    }

    @Test
    void appParameterListsAndOrderByText() {
        // The empty segment in "A,,B" must be dropped, leaving only A and B.
        ParamUtil.setParam("0DUM2+6E41IA", "orderratio", "A,,B");
        ParamUtil.setParam("0DUM2+6E41IA", "surplusfields", "qty");
        try {
            assertEquals(Set.of("A", "B"), PdsParameterUtils.getResultValueSet());
            // The surplus field set always contains supplier, currency and surplustype as well as
            // the configured qty.
            assertEquals(Set.of("qty", "supplier", "currency", "surplustype"), PdsParameterUtils.getSurplusFieldSet());
        } finally {
            // The values are reset in finally so that later tests do not read them even if an
            // assertion fails.
            ParamUtil.setParam("0DUM2+6E41IA", "orderratio", null);
            ParamUtil.setParam("0DUM2+6E41IA", "surplusfields", null);
        }
        DynamicObject code = saved("pds_extdata", "number", "orderby015");
        // O1 is disabled, so getOrderByString must skip it even though it is saved first.
        DynamicObject orderBy = saved("pds_orderby", "number", "O1", "orderbyid", code, "orderby", " seq desc ", "enable", "0");
        saved("pds_orderby", "number", "O3", "orderbyid", code, "orderby", "billno");
        saved("pds_orderby", "number", "O2", "orderbyid", code, "orderby", " seq asc ");
        // O2 wins over O3 even though it is saved later, so the choice does not follow insertion
        // order; the text comes back trimmed.
        assertEquals("seq asc", PdsOrderByUtils.getOrderByString("orderby015"));
        assertEquals("", PdsOrderByUtils.getOrderByString("orderby016"));
        // Reading from a given record ignores its disabled flag and returns the trimmed "seq
        // desc".
        assertEquals("seq desc", PdsOrderByUtils.getOrderByStringFromRef(orderBy));
        // Id 0 and unknown codes both give an empty string rather than null.
        assertEquals("", PdsOrderByUtils.getOrderByStringById(0L));
    }

    @Test
    void invitationByParameterNeedsTheFlowsInviteNodeForTheBillAndNoInviteNoticeYet() {
        // Each business node points at an entity object, one for projects and one for invitation
        // letters.
        DynamicObject projectNode = saved("pds_biznode", "bizobject", saved("bos_entityobject", "id", "src_project"));
        DynamicObject letterNode = saved("pds_biznode", "bizobject", saved("bos_entityobject", "id", "tnd_inviteletter"));
        // This flow needs invitation and names the project node itself; paramNode needs invitation
        // but names no node.
        DynamicObject ownNode = saved("pds_flowconfig", "isneedinvite", true, "invitenode", projectNode);
        DynamicObject paramNode = saved("pds_flowconfig", "isneedinvite", true);
        DynamicObject project = saved("src_project", "srctype", ownNode);
        assertTrue(PdsParameterUtils.isInviteByParam(project));
        // A flow without the invite flag never qualifies.
        assertFalse(PdsParameterUtils.isInviteByParam(saved("src_project", "srctype", saved("pds_flowconfig"))));

        DynamicObject other = saved("src_project", "srctype", paramNode);
        DynamicObject letter = create("tnd_inviteletter", "project", other);
        // The letter's project uses paramNode, which has no node of its own, so nothing qualifies
        // until the app parameter supplies one.
        assertFalse(PdsParameterUtils.isInviteByParam(letter));
        ParamUtil.setParam("0DUM2+6E41IA", "invitenode", new HashMap<>(Map.of("id", letterNode.getLong("id"))));
        assertTrue(PdsParameterUtils.isInviteByParam(letter));
        // The app node points at the letter entity, so the project itself still does not qualify.
        assertFalse(PdsParameterUtils.isInviteByParam(other));

        // A supplier notice for the project with billstatus "C" and a row of letter type "4"
        // counts as an invitation already sent, which turns the earlier true into false.
        DynamicObject notice = create("pds_noticesupplier", "project", project, "srcbilltype", "src_project", "billstatus", "C");
        notice.getDynamicObjectCollection("supplierentry").addNew().set("supletterstype", "4");
        save(notice);
        assertFalse(PdsParameterUtils.isInviteByParam(project));
    }
}
