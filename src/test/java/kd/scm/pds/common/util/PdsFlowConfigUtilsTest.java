package kd.scm.pds.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pds.common.testsupport.StandInTest;

/** Sourcing-flow navigation over a project's main and sub flow rows (PdsFlowConfigUtils). */
class PdsFlowConfigUtilsTest extends StandInTest {

    private static DynamicObject main(DynamicObject project, String bizObject, String node) {
        DynamicObject row = project.getDynamicObjectCollection("entrymainflow").addNew();
        row.set("bizobject", bizObject);
        row.set("biznode", saved("pds_biznode", "number", node));
        return row;
    }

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

        assertEquals("S3", PdsFlowConfigUtils.getCurrNextNodeNo(project));
        assertEquals("N1", PdsFlowConfigUtils.getCurrPreviousNodeNo(project));
        assertSame(m2, PdsFlowConfigUtils.getNextNode(project));
        assertSame(m1, PdsFlowConfigUtils.getCurrNode(project, "src_project", true));
        assertEquals("src_project", PdsFlowConfigUtils.getCurrNode(project, "src_project", false).getString("subbizobject"));

        DynamicObject last = create("src_project");
        main(last, "src_bidchange", "N1");
        main(last, "src_project", "N2");
        assertNull(PdsFlowConfigUtils.getCurrNextNodeNo(last));
        assertNull(PdsFlowConfigUtils.getNextNode(last));
    }
}
