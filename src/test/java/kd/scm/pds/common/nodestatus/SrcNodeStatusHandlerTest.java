/*
 * Runs an SrcNodeStatusHandler subclass over saved bills and checks the status rows it builds. The
 * subclass supplies only the filter, order and field list. nodeStatusHandle queries the node's
 * bill entity, which it takes from the node's biznode bizobject number, and adds one
 * SrcNodeStatusData per bill to the context's node list, then sets an overall biz status on the
 * context.
 */
package kd.scm.pds.common.nodestatus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.testsupport.StandInTest;
import kd.scm.pds.common.util.SrcDateUtils;

class SrcNodeStatusHandlerTest extends StandInTest {

    /** An app's node: the project's bills of the node entity, oldest first. */
    static class ProjectBills extends SrcNodeStatusHandler {
        @Override
        public void getNodeStatusFilter(SrcNodeStatusContext context) {
            // Only bills of the context's project are read, so the bill saved for project 8 never
            // appears.
            context.setFilters(new QFilter[] {new QFilter("project", "=", context.getProjectId())});
            // Ordering by billdate puts N1 (date 1000) before N2 (date 2000), even though N2 was
            // saved first.
            context.setOrderBy("billdate");
        }

        @Override
        public void getNodeStatusFields(SrcNodeStatusContext context) {
            context.setSelectFields("id,billno,billname,billdate,enddate,remark,bizstatus");
        }
    }

    /**
     * Builds a context for one project. The node name comes from the biznode name, the entity name
     * from the biznode's bizobject number, and the sequence is fixed at 3. The list starts empty
     * because the handler adds to it.
     */
    private static SrcNodeStatusContext context(long project) {
        SrcNodeStatusContext ctx = new SrcNodeStatusContext();
        DynamicObject biznode = saved("pds_biznode", "name", "Clarify", "bizobject",
                saved("bos_entityobject", "number", "test_nodebill"));
        ctx.setNodeObj(saved("test_node", "biznode", biznode));
        ctx.setNodeSeq(3);
        ctx.setProjectId(project);
        ctx.setNodeList(new ArrayList<>());
        return ctx;
    }

    @Test
    void oneRowPerBillWithMappedStatusAndDeadline() {
        Date end = new Date(5000L);
        // An end date equal to SrcDateUtils.getMaxDate() comes back as a null deadline, as the
        // assertion on the second row shows.
        saved("test_nodebill", "project", 7L, "billno", "N2", "billdate", new Date(2000L), "enddate",
                SrcDateUtils.getMaxDate(), "bizstatus", "C");
        saved("test_nodebill", "project", 7L, "billno", "N1", "billname", "first", "billdate", new Date(1000L),
                "enddate", end, "remark", "r", "bizstatus", "A");
        saved("test_nodebill", "project", 8L, "billno", "X", "bizstatus", "C");
        SrcNodeStatusContext ctx = context(7L);
        new ProjectBills().nodeStatusHandle(ctx);

        List<SrcNodeStatusData> nodes = ctx.getNodeList();
        assertEquals(List.of("N1", "N2"), nodes.stream().map(SrcNodeStatusData::getBillNo).toList());
        SrcNodeStatusData first = nodes.get(0);
        // The first row's biz status "A" comes out as "B", so the stored status is mapped and not
        // copied.
        assertEquals(List.of(3, "Clarify", "test_nodebill", "first", end, "r", "B"), List.of(first.getNodeSeq(),
                first.getNodeName(), first.getEntityName(), first.getBillName(), first.getEndDate(), first.getRemark(),
                first.getBizStatus()));
        assertNull(nodes.get(1).getEndDate());
        assertEquals("C", ctx.getBizStatus());

        SrcNodeStatusContext none = context(9L);
        new ProjectBills().nodeStatusHandle(none);
        // When a project has no bills, the node list stays empty and the context status is "A".
        assertEquals(List.of("A", 0), List.of(none.getBizStatus(), none.getNodeList().size()));
    }
}
