/*
 * Tests PdsCostDetailUtils in several areas. These are the cost mode read from a project's flow
 * parameter, totals and list updates through registered extension plug-ins, and status handling of
 * saved cost details. They also include the cost-detail hyperlink in the purchase list, and the
 * copying and deletion of cost details and cost models (pbd_costquobill) when a negotiation round
 * creates new entry rows. In those copies each row pairs a source entry id with a new row id, and
 * the source id selects what is copied.
 */
package kd.scm.pds.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.testsupport.StandInTest;

class PdsCostDetailUtilsTest extends StandInTest {

    /**
     * Extension handler that sets the context bill's sumamount to 42, so a total of 42 shows the
     * hook ran.
     */
    public static class Totals implements IExtPluginHandler {
        @Override
        public void process(ExtPluginContext context) {
            context.getBillObj().set("sumamount", new BigDecimal("42"));
        }
    }

    /**
     * Saves the isEnableCostDetail extdata record, then a flow with that parameter set to mode and
     * a project using the flow.
     */
    private static DynamicObject projectWithMode(String mode) {
        saved("pds_extdata", "number", "isEnableCostDetail");
        DynamicObject flow = saved("pds_flowconfig", "number", "F" + mode);
        PdsCommonUtils.updateFlowParam("F" + mode, "isEnableCostDetail", mode);
        return saved("src_project", "srctype", flow);
    }

    @Test
    void costModesHooksAndStatusFollowTheConfiguration() {
        // A project without a flow gives mode 0.
        assertEquals("0", PdsCostDetailUtils.isEnableCostDetail(saved("src_project").getLong("id")));
        assertEquals("1", PdsCostDetailUtils.isEnableCostDetail(projectWithMode("1").getLong("id")));

        DynamicObject bill = create("src_costdetail");
        // With no handler registered the total stays zero. Once an enabled pds_extplugin numbered
        // PdsCostDetailCalcTotalAmount with status C exists, its handler sets the total.
        PdsCostDetailUtils.calcTotalAmount(bill);
        assertEquals(0, bill.getBigDecimal("sumamount").signum());
        saved("pds_extplugin", "number", "PdsCostDetailCalcTotalAmount", "pluginname", Totals.class.getName(),
                "status", "C", "enable", "1");
        PdsCostDetailUtils.calcTotalAmount(bill);
        assertEquals(new BigDecimal("42"), bill.getBigDecimal("sumamount"));

        DynamicObject stored = saved("src_costdetail");
        // With the flag true, the stored detail ends up in status C.
        PdsCostDetailUtils.handleCostDetail("src_costdetail", new DynamicObject[] {stored}, true);
        assertEquals("C", BusinessDataServiceHelper.loadSingle(stored.getPkValue(), "src_costdetail")
                .getString("billstatus"));
        // With the first argument zero, the result equals the second argument, 2.5.
        assertEquals(new BigDecimal("2.5"), PdsCostDetailUtils.getQtyAndRatio(BigDecimal.ZERO, new BigDecimal("2.5"))
                .stripTrailingZeros());

        // The list update hook runs only with a cost template, and on tnd_costdetail only with a total.
        saved("pds_extplugin", "number", "PdsCostDetailUpdatePurlist", "pluginname", Totals.class.getName(),
                "status", "C", "enable", "1");
        FormView noTemplate = new FormView("src_costdetail");
        // Without costdetailtpl the hook does not run, and the total stays zero.
        PdsCostDetailUtils.updatePurlistValue(noTemplate);
        assertEquals(0, noTemplate.getModel().getDataEntity().getBigDecimal("sumamount").signum());
        FormView tender = new FormView("tnd_costdetail");
        tender.getModel().setValue("costdetailtpl", saved("pds_tplconfig"));
        PdsCostDetailUtils.updatePurlistValue(tender);
        assertEquals(0, tender.getModel().getDataEntity().getBigDecimal("sumamount").signum());
        tender.getModel().setValue("sumtaxamount", BigDecimal.ONE);
        PdsCostDetailUtils.updatePurlistValue(tender);
        assertEquals(new BigDecimal("42"), tender.getModel().getDataEntity().getBigDecimal("sumamount"));
        // Without handlers: editing stays allowed, no values are extracted.
        assertTrue(PdsCostDetailUtils.isAllowEditCostModel(tender));
        assertNull(PdsCostDetailUtils.getSelectValues(tender, new int[] {0}));
    }

    /**
     * Focuses the list on the given row, raises a hyperlink click on the field and returns the
     * arguments so the caller can see whether the click was cancelled.
     */
    private static HyperLinkClickArgs clickCostDetail(ListView list, DynamicObject row, String field) {
        list.getBillList().setFocusedRow(new ListSelectedRow(row.getPkValue()));
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(list, field, 0));
        PdsCostDetailUtils.costDetailQuery(list, args);
        return args;
    }

    @Test
    void costDetailLinkOpensTheQueryOfTheFlaggedRow() {
        DynamicObject project = saved("src_project");
        DynamicObject sup = saved("bd_supplier", "name", "S");
        DynamicObject flagged = saved("src_purlistf7", "project", project, "supplier", sup, "costdetail", "1");
        DynamicObject plain = saved("src_purlistf7", "project", project, "supplier", sup);
        DynamicObject detail = saved("src_costdetail", "purlist", flagged, "project", project, "supplier", sup);
        ListView list = new ListView("src_purlistf7");

        // A click on any other field is ignored: it is not cancelled and no form opens.
        assertFalse(clickCostDetail(list, flagged, "material").isCancel());
        assertTrue(list.getShownForms().isEmpty());
        // On a flagged row's costdetail field the click is cancelled, and src_costdetailquery
        // opens with the detail's pk.
        assertTrue(clickCostDetail(list, flagged, "costdetail").isCancel());
        BillShowParameter shown = (BillShowParameter) list.getShownForms().get(0);
        assertEquals(Arrays.asList("src_costdetailquery", detail.getPkValue()), Arrays.asList(shown.getFormId(),
                shown.getPkId()));
        // A row without the costdetail flag opens no form and shows a tip notice instead.
        clickCostDetail(list, plain, "costdetail");
        assertEquals(1, list.getShownForms().size());
        assertEquals("tip", list.getNotices().get(0).kind());
    }

    /**
     * Builds unsaved rows from pairs of source entry id and new row id, so the argument count must
     * be even.
     */
    private static DynamicObjectCollection negRows(long... srcAndNewIds) {
        DynamicObject holder = create("src_project");
        DynamicObjectCollection rows = holder.getDynamicObjectCollection("entryentity");
        for (int i = 0; i < srcAndNewIds.length; i += 2) {
            DynamicObject row = rows.addNew();
            row.set("srcentryid", srcAndNewIds[i]);
            row.set("id", srcAndNewIds[i + 1]);
        }
        return rows;
    }

    @Test
    void costDetailsAndModelsAreCarriedToTheNewRoundAndDeleted() {
        DynamicObject project = projectWithMode("1");
        long projectId = project.getLong("id");
        DynamicObject detail = create("src_costdetail", "project", project, "sumamount", BigDecimal.TEN);
        // The fixed id 501 lets the cost model record and the round rows refer to this detail as
        // the source entry.
        detail.set("id", 501L);
        save(detail);
        saved("pbd_costquobill", "quobillid", String.valueOf(projectId), "quobillentryid", "501", "turns", "1");

        // The detail of source entry 501 is copied under id 601, keeping its amount and pointing
        // purlist_id at the new row.
        PdsCostDetailUtils.copyCostData(String.valueOf(projectId), negRows(501L, 601L));
        DynamicObject copied = BusinessDataServiceHelper.loadSingle(601L, "src_costdetail");
        assertEquals(0, BigDecimal.TEN.compareTo(copied.getBigDecimal("sumamount")));
        assertEquals(601L, copied.getLong("purlist_id"));

        // The cost model of entry 501 is copied for the new entry 601.
        PdsCostDetailUtils.copyNegCostModel(String.valueOf(projectId), negRows(501L, 601L));
        assertTrue(QueryServiceHelper.exists("pbd_costquobill", new QFilter("quobillentryid", "=", "601").toArray()));

        // Mode 1 deletes the cost details of the given entry ids, and mode 2 deletes their cost
        // models, which leaves only the model of entry 501.
        PdsCostDetailUtils.deleteCostByEntryIds(projectId, Set.of("601"), "1");
        assertFalse(QueryServiceHelper.exists("src_costdetail", new QFilter("id", "=", 601L).toArray()));
        PdsCostDetailUtils.deleteCostByEntryIds(projectId, Set.of("601"), "2");
        assertEquals(1, QueryServiceHelper.query("pbd_costquobill", "id", null).size());

        // Deleting by project removes every detail and model that belongs to the project.
        PdsCostDetailUtils.deleteCostByProjectIds(Arrays.asList(projectId));
        assertFalse(QueryServiceHelper.exists("src_costdetail", null));
        assertFalse(QueryServiceHelper.exists("pbd_costquobill", null));

        // Cost-model mode: a negotiation round reuses the first quote's models under the new rows, in its turn.
        DynamicObject modelFlow = saved("pds_flowconfig", "number", "F2");
        PdsCommonUtils.updateFlowParam("F2", "isEnableCostDetail", "2");
        DynamicObject modelProject = saved("src_project", "srctype", modelFlow);
        String modelProjectId = modelProject.getString("id");
        saved("pbd_costquobill", "quobillid", modelProjectId, "quobillentryid", "502", "turns", "1");
        DynamicObject negotiation = create("src_negotiatebill", "project", modelProject, "turns", 2);
        DynamicObject quoteSheet = create("src_project");
        quoteSheet.getDynamicObjectCollection("entryentity").addAll(negRows(502L, 602L));
        // The model of source entry 502 is copied under new entry 602, taking turns 2 from the
        // negotiation and quobillid from its project.
        PdsCostDetailUtils.copyPreCostModel(negotiation, quoteSheet);
        DynamicObject model = QueryServiceHelper.queryOne("pbd_costquobill", "quobillid,turns",
                new QFilter("quobillentryid", "=", "602").toArray());
        assertEquals(Arrays.asList(modelProjectId, "2"), Arrays.asList(model.getString("quobillid"),
                model.getString("turns")));
    }
}
