/*
 * Walks a project's main flow rows (entrymainflow) and their sub rows (entrysubflow) to find the
 * current, previous, next and child nodes of the sourcing flow. The main and sub helpers build
 * these rows on an unsaved project. Sub rows whose subisaudit flag is false are passed over as
 * neighbours. Two more tests read auto-notify parameters from a flow config's entryentity_para
 * rows, and find a node template through SrcTypeUtil.
 */
package kd.scm.pds.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.scm.pds.common.testsupport.StandInTest;

/** Sourcing-flow navigation over a project's flow rows and a flow's node templates (PdsFlowConfigUtils, SrcTypeUtil). */
class PdsFlowConfigUtilsTest extends StandInTest {

    /**
     * Returns the new main row so that sub rows can be attached under it.
     */
    private static DynamicObject main(DynamicObject project, String bizObject, String node) {
        DynamicObject row = project.getDynamicObjectCollection("entrymainflow").addNew();
        row.set("bizobject", bizObject);
        row.set("biznode", saved("pds_biznode", "number", node));
        return row;
    }

    /**
     * The audit flag decides whether next and previous lookups may stop on this row.
     */
    private static void sub(DynamicObject main, String bizObject, String node, boolean audit) {
        DynamicObject row = main.getDynamicObjectCollection("entrysubflow").addNew();
        row.set("subbizobject", bizObject);
        row.set("subbiznode", saved("pds_biznode", "number", node));
        row.set("subisaudit", audit);
    }

    @Test
    void neighboursSkipUnauditedSubNodes() {
        DynamicObject project = create("src_project");
        DynamicObject m1 = main(project, "src_bidchange", "N1");
        sub(m1, "src_project", "S1", false);
        sub(m1, "src_other", "S2", false);
        sub(m1, "src_third", "S3", true);
        DynamicObject m2 = main(project, "src_decision", "N2");

        // The current position is S1, the row whose subbizobject is src_project. S2 is unaudited
        // and skipped, so the next node number is S3.
        assertEquals("S3", PdsFlowConfigUtils.getCurrNextNodeNo(project));
        // S1 is the first sub row, so the previous number is that of its main node, N1.
        assertEquals("N1", PdsFlowConfigUtils.getCurrPreviousNodeNo(project));
        assertSame(m2, PdsFlowConfigUtils.getNextNode(project));
        // With true the main row owning the match is returned; with false the matching sub row
        // itself is returned.
        assertSame(m1, PdsFlowConfigUtils.getCurrNode(project, "src_project", true));
        assertEquals("src_project", PdsFlowConfigUtils.getCurrNode(project, "src_project", false).getString("subbizobject"));
        // No main row has isflowchart yet, so there is no child node. After m2 is flagged it is
        // returned.
        assertNull(PdsFlowConfigUtils.getChildrenNode(project, false));
        m2.set("isflowchart", true);
        assertSame(m2, PdsFlowConfigUtils.getChildrenNode(project, false));
        // A node is found by a sub node number (S2) or by a main row's bizobject (src_decision).
        // An unknown number gives false.
        assertTrue(PdsFlowConfigUtils.existsSpecificNode(project, "S2"));
        assertTrue(PdsFlowConfigUtils.existsSpecificNode(project, "src_decision"));
        assertFalse(PdsFlowConfigUtils.existsSpecificNode(project, "N9"));

        // When src_project sits on the last main row there is no next node, and both lookups
        // return null.
        DynamicObject last = create("src_project");
        main(last, "src_bidchange", "N1");
        main(last, "src_project", "N2");
        assertNull(PdsFlowConfigUtils.getCurrNextNodeNo(last));
        assertNull(PdsFlowConfigUtils.getNextNode(last));
    }

    @Test
    void autoNotifyReadsTheFirstPartOfTheNamedParameters() {
        DynamicObject flow = create("pds_flowconfig");
        // Each parameter row pairs a pds_extdata number with a value of the form "first;second".
        // Only the first part is read.
        for (String[] p : new String[][] {{"P1", "0;1"}, {"P2", "1;abc"}}) {
            DynamicObject row = flow.getDynamicObjectCollection("entryentity_para").addNew();
            row.set("parameter", saved("pds_extdata", "number", p[0]));
            row.set("paramvalue", p[1]);
        }
        // P1's first part is "0" and P3 has no row, so the result is false. Adding P2, whose first
        // part is "1", makes it true.
        assertFalse(PdsFlowConfigUtils.isAutoNotifyParam(flow, Set.of("P1", "P3")));
        assertTrue(PdsFlowConfigUtils.isAutoNotifyParam(flow, Set.of("P1", "P2")));
    }

    @Test
    void templateOfTheFirstNodeOfTheEntityIsFound() {
        DynamicObject flow = create("pds_flowconfig");
        DynamicObject[] tpls = {saved("pds_tplconfig"), saved("pds_tplconfig"), saved("pds_tplconfig")};
        // src_decision appears both as a sub row of the first node (tpls[1]) and as the next main
        // row (tpls[2]).
        DynamicObject node = flow.getDynamicObjectCollection("entrynode").addNew();
        node.set("bizobject", "src_project");
        node.set("template", tpls[0]);
        DynamicObject sub = node.getDynamicObjectCollection("subentrynode").addNew();
        sub.set("subbizobject", "src_decision");
        sub.set("subtemplate", tpls[1]);
        DynamicObject next = flow.getDynamicObjectCollection("entrynode").addNew();
        next.set("bizobject", "src_decision");
        next.set("template", tpls[2]);
        Object flowId = save(flow).getPkValue();

        // The sub row's template wins, since it comes first in row order. The flow id is accepted
        // as an Object or as a String.
        assertEquals(tpls[1].getPkValue(), SrcTypeUtil.getTemplateBySrcType(flowId, "src_decision").getPkValue());
        assertEquals(tpls[0].getPkValue(), SrcTypeUtil.getTemplateBySrcType(flowId.toString(), "src_project").getPkValue());
        // An entity with no node gives null, while a flow id with no saved flow throws
        // KDBizException.
        assertNull(SrcTypeUtil.getTemplateBySrcType(flowId, "src_compete"));
        assertThrows(KDBizException.class, () -> SrcTypeUtil.getTemplateBySrcType(1L, "src_project"));
    }
}
