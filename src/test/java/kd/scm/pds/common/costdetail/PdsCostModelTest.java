/*
 * Exercises the cost-model handlers on a purchase-list component form opened as a child of a
 * parent bill. It covers which cost-model columns are enabled or visible, whether editing is
 * allowed, how selected rows become CostQuoteBillInfo objects, and how returned prices are written
 * back to the purchase list. Each test registers the handlers it needs, builds parent views with
 * header values, and opens children whose parent page id points to them. The expected outcomes
 * change only with the parent's form id and fields. Projects carry their cost-detail mode in a
 * saved extend-parameter record.
 */
package kd.scm.pds.common.costdetail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.costmodel.CostQuoteBillInfo;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.testsupport.StandInTest;
import kd.scm.pds.common.util.PdsCostDetailUtils;

/** Cost-model columns, edit permission, extraction and price write-back on a purchase-list component. */
class PdsCostModelTest extends StandInTest {

    /** A project whose flow enables cost details in the given mode. */
    private static DynamicObject project(String mode) {
        // The project is linked to a flow configuration and then given an extend parameter named
        // isEnableCostDetail whose value is the mode.
        DynamicObject project = saved("src_project", "srctype", saved("pds_flowconfig"), "taxtype", "1",
                "decisiontype", "1");
        saved("src_extendparam", "project", project, "parameter", saved("pds_extdata", "number",
                "isEnableCostDetail"), "paramvalue", mode);
        // Reloaded from storage after the extend parameter has been saved.
        return BusinessDataServiceHelper.loadSingle(project.getPkValue(), "src_project");
    }

    /**
     * Parent form whose header values come from alternating key/value pairs.
     */
    private static FormView parent(String entity, Object... keyValues) {
        FormView parent = new FormView(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            parent.getModel().setValue((String) keyValues[i], keyValues[i + 1]);
        }
        return parent;
    }

    /**
     * Setting the parent page id is what links the child form to the parent view.
     */
    private static FormView child(IFormView parent, String formId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setParentPageId(parent.getPageId());
        return new FormView(p);
    }

    /**
     * Runs the visible handler on a fresh component child and returns that child so enable and
     * visible states can be read.
     */
    private static FormView visibility(IFormView parent) {
        FormView view = child(parent, "test_purlistcomp");
        ExtPluginContext ctx = new ExtPluginContext();
        ctx.setView(view);
        ExtPluginFactory.executeExtplugin("visible", ctx, true);
        return view;
    }

    @Test
    void costModelColumnsFollowTheProjectSettingAndTheParentBill() {
        register("visible", PdsCostModelVisibleHandler.class);
        register("PdsCostModelIsAllowEdit", PdsCostModelIsAllowEdit.class);
        DynamicObject project = project("2");
        // Under mode 2 on a quote bill, the cost-model field is disabled while the batch button
        // and the cost-detail column are shown.
        FormView quote = visibility(parent("tnd_quotebill", "project", project));
        assertEquals(List.of(false, true, true), List.of(quote.isEnable("costmodel"), quote.isVisible("batchcostmodel"),
                quote.isVisible("costdetail")));

        BillShowParameter p = new BillShowParameter();
        p.setFormId("src_project");
        p.setPkId(project.getPkValue());
        // Opened from the project bill itself, the result flips: the cost model is editable, and
        // batch and cost detail are hidden.
        FormView onProject = visibility(new BillView(p));
        assertEquals(List.of(true, false, false), List.of(onProject.isEnable("costmodel"),
                onProject.isVisible("batchcostmodel"), onProject.isVisible("costdetail")));

        Object[] negotiation = {"project", project, "negotiatetype", "1", "billstatus", "B", "isquotebidopen", false};
        assertFalse(visibility(parent("src_negotiatebill", negotiation)).isVisible("costdetail"));
        // Index 7 is the isquotebidopen value; the cost-detail column shows on the negotiation
        // bill only once it is true.
        negotiation[7] = true;
        assertTrue(visibility(parent("src_negotiatebill", negotiation)).isVisible("costdetail"));

        // Mode 1 hides the cost-model column but keeps cost detail visible.
        FormView detailOnly = visibility(parent("tnd_quotebill", "project", project("1")));
        assertEquals(List.of(false, true), List.of(detailOnly.isVisible("costmodel"), detailOnly.isVisible("costdetail")));
    }

    @Test
    void editIsAllowedOnlyOnOpenBillsAndForScoringStagesOfOneSourcingClass() {
        register("PdsCostModelIsAllowEdit", PdsCostModelIsAllowEdit.class);
        DynamicObject cls = saved("pds_sourcetype", "number", "C011402");
        DynamicObject other = saved("pds_sourcetype", "number", "C011401");
        // A quote bill with no status set allows editing, while status B blocks it.
        assertTrue(PdsCostDetailUtils.isAllowEditCostModel(child(parent("tnd_quotebill"), "test_purlistcomp")));
        assertFalse(PdsCostDetailUtils.isAllowEditCostModel(child(parent("tnd_quotebill", "billstatus", "B"),
                "test_purlistcomp")));
        // On a comparison bill, only the sourcing class numbered C011402 allows editing; C011401
        // does not.
        assertTrue(PdsCostDetailUtils.isAllowEditCostModel(child(parent("src_compare", "sourceclass", cls),
                "test_purlistcomp")));
        assertFalse(PdsCostDetailUtils.isAllowEditCostModel(child(parent("src_compare", "sourceclass", other),
                "test_purlistcomp")));
        // An aptitude-audit parent does not allow editing.
        assertFalse(PdsCostDetailUtils.isAllowEditCostModel(child(parent("src_aptitudeaudit"), "test_purlistcomp")));
    }

    @Test
    void extractsSelectedRowsOfOneModel() {
        register("PdsCostModelGetSelectValues", PdsCostModelGetSelectValues.class);
        FormView view = child(parent("tnd_quotebill", "project", project("2")), "test_purlistcomp");
        DynamicObject m1 = saved("test_costmodel", "number", "M1");
        // Each row holds id, cost model and supplier name; every row gets qty 2 and turn 1.
        Object[][] rows = {{101L, m1, "S1"}, {102L, m1, "S2"}, {103L, null, "S1"},
                {104L, saved("test_costmodel", "number", "M2"), "S1"}};
        for (Object[] r : rows) {
            DynamicObject row = view.getModel().getEntryEntity("entryentity").addNew();
            row.set("id", r[0]);
            row.set("costmodel", r[1]);
            row.set("supplier", saved("bd_supplier", "name", r[2]));
            row.set("qty", BigDecimal.valueOf(2));
            row.set("turns", "1");
        }

        // Of the first three rows, the one without a cost model is left out, so only 101 and 102
        // come back, in row order. The source bill type is taken from the parent form.
        List<CostQuoteBillInfo> infos = PdsCostDetailUtils.getSelectValues(view, new int[] {0, 1, 2});
        assertEquals(List.of("101", "102"), infos.stream().map(CostQuoteBillInfo::getEntryid).toList());
        assertEquals(2, infos.get(0).getExtendData().get("count"));
        assertEquals("tnd_quotebill", infos.get(0).getSrcbilltype());
        // Rows 0 and 3 hold different cost models, so the selection returns null instead of a
        // list.
        assertNull(PdsCostDetailUtils.getSelectValues(view, new int[] {0, 3}));
    }

    @Test
    void pricesOfTheCostModelAndTheCostDetailAreWrittenBackToThePurchaseList() {
        register("update", PdsCostModelUpdatePurlist.class);
        register("PdsCostDetailUpdatePurlist", PdsCostDetailUpdatePurlist.class);
        DynamicObject project = project("2");
        FormView view = child(parent("tnd_quotebill", "project", project), "src_purlist_stand");
        long purlist = saved("src_purlistf7").getLong("id");
        DynamicObject first = view.getModel().getEntryEntity("entryentity").addNew();
        first.set("id", purlist);
        first.set("qty", BigDecimal.valueOf(2));
        DynamicObject second = view.getModel().getEntryEntity("entryentity").addNew();
        second.set("entryid", "102");
        second.set("qty", BigDecimal.valueOf(2));
        view.getModel().getEntryEntity("entryentity").addNew().set("id", 103L);

        ExtPluginContext ctx = new ExtPluginContext();
        ctx.setView(view);
        Map<String, Object> prices = new HashMap<>();
        // The first price is keyed by that row's id as a string and the second by the other row's
        // entryid. The third row's id 103 has no price.
        prices.put(String.valueOf(purlist), new BigDecimal("12.5"));
        prices.put("102", BigDecimal.ONE);
        ctx.getParamMap2().put("returnData", prices);
        ExtPluginFactory.executeExtplugin("update", ctx, true);
        // The first row is flagged with costdetail 1 and takes the price 12.5; its amount is 12.5
        // × qty 2 = 25.
        assertEquals(List.of("1", "12.5", "25"), List.of(first.getString("costdetail"),
                first.getBigDecimal("taxprice").stripTrailingZeros().toPlainString(),
                first.getBigDecimal("taxamount").stripTrailingZeros().toPlainString()));
        // The second row, matched by entryid, is flagged too; the third keeps an empty flag.
        assertEquals(List.of("1", ""), List.of(view.getModel().getEntryRowEntity("entryentity", 1)
                .getString("costdetail"), view.getModel().getEntryRowEntity("entryentity", 2).getString("costdetail")));
        // Exactly one page receives a sent action during the write-back.
        assertEquals(1, view.getSentActionPageIds().size());
        // each written row is recalculated, not only the focused one
        assertEquals("2", second.getBigDecimal("taxamount").stripTrailingZeros().toPlainString());

        // A cost-detail form opened from the purchase list, pointing at the first row's purchase
        // list id with a total of 30.
        FormView costDetail = child(view, "tnd_costdetail");
        costDetail.getModel().setValue("costdetailtpl", saved("pds_tplconfig"));
        costDetail.getModel().setValue("project", project);
        costDetail.getModel().setValue("purlist", purlist);
        costDetail.getModel().setValue("sumtaxamount", new BigDecimal("30"));
        // The total is written back to the matching row: the price becomes 30 / qty 2 = 15 and the
        // amount 30.
        PdsCostDetailUtils.updatePurlistValue(costDetail);
        assertEquals(List.of("15", "30"), List.of(first.getBigDecimal("taxprice").stripTrailingZeros().toPlainString(),
                first.getBigDecimal("taxamount").stripTrailingZeros().toPlainString()));
    }
}
