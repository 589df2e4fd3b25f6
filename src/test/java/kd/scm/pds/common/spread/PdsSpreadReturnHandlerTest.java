/*
 * Runs the spread_return extension point: cell changes collected from the sheet are written back
 * into an open parent bill's entry rows, dependent values are recalculated, and the pages involved
 * receive actions. Each test stores a bill, opens it as a BillView whose parent page is another
 * view, points the spread context at that bill and at its entry rows as sources, and places the
 * changes under "spreadChanges" in the return data. A change addresses its row by index in the
 * source list, not by entry row number.
 */
package kd.scm.pds.common.spread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;

class PdsSpreadReturnHandlerTest extends SpreadFixture {

    @Test
    void writesEditsBackToTheParentBillRowsAndRecalculates() {
        DynamicObject m1 = saved("bd_material", "number", "M1", "name", "钢板");
        DynamicObject s1 = saved("bd_supplier", "number", "S1", "name", "甲公司");
        DynamicObject s2 = saved("bd_supplier", "number", "S2", "name", "乙公司");
        // fixedvalues pairs each stored code with its shown text, code before the colon, so a
        // shown 良 is written back as B.
        config("CFG1", "2", of(
                fm("1", "entryentity.material", "物料", "8"),
                fm("1", "entryentity.supplier", "供应商", "8", "basedataentity", "bd_supplier"),
                fm("3", "entryentity.price", "单价", "3", "bindlevel", 1, "iseditable", true),
                fm("3", "entryentity.level", "等级", "9", "bindlevel", 1, "fixedvalues", "A:优,B:良"),
                fm("3", "entryentity.agreed", "同意", "7", "bindlevel", 1)), of());
        // Two entries with the same material and supplier: row 0 has qty 2 and price 10, row 1 has
        // qty 3 and price 5.
        DynamicObject stored = bill(null, new Object[] {m1, s1, 2, 10}, new Object[] {m1, s1, 3, 5});
        FormView caller = new FormView("pds_spreadreport");
        BillShowParameter p = new BillShowParameter();
        p.setFormId("test_spreadbill");
        p.setPkId(stored.getPkValue());
        p.setParentPageId(caller.getPageId());
        BillView parent = new BillView(p);
        IDataModel model = parent.getModel();
        model.setValue("taxtype", "2");
        FormView spread = new FormView("pds_spreadreport");
        ExtPluginContext ctx = PdsSpreadHelper.createSpreadContext(spread, PdsSpreadMatrixConfigLoader.load("CFG1"), SPREAD);
        PdsSpreadHelper.setParentView(ctx, parent);
        // the sheet shows the rows in the other order: data row 0 is entry row 1
        PdsSpreadHelper.setSourceObjs(ctx, List.of(model.getEntryRowEntity("entryentity", 1),
                model.getEntryRowEntity("entryentity", 0)));
        PdsSpreadHelper.setReturnData(ctx, Map.of("spreadChanges", List.of(
                new PdsSpreadCellChange(0, "entryentity_price", "8", null, null, null),
                new PdsSpreadCellChange(1, "entryentity_supplier", s2.getPkValue(), null, null, null),
                // shown values go back as stored ones
                new PdsSpreadCellChange(0, "entryentity_level", "良", null, null, null),
                new PdsSpreadCellChange(0, "entryentity_agreed", "是", null, null, null))));

        ExtPluginFactory.executeExtplugin("spread_return", ctx, false, PdsSpreadReturnHandler.class.getName());

        // Source index 0's price of 8 lands in entry row 1, whose amount is recalculated as 8 ×
        // qty 3 = 24, while entry row 0 keeps its price of 10.
        assertEquals(0, new BigDecimal("8").compareTo((BigDecimal) model.getValue("price", 1)));
        assertEquals(0, new BigDecimal("24").compareTo((BigDecimal) model.getValue("amount", 1)));
        assertEquals(0, new BigDecimal("10").compareTo((BigDecimal) model.getValue("price", 0)));
        // Source index 1's supplier change arrives as a primary key and is stored in entry row 0
        // as the base-data object.
        assertEquals("乙公司", ((DynamicObject) model.getValue("supplier", 0)).getString("name"));
        // Shown values are mapped back to stored ones: 良 to its code B, and 是 to Boolean.TRUE.
        assertEquals("B", model.getValue("level", 1));
        assertEquals(Boolean.TRUE, model.getValue("agreed", 1));
        // Writing into another page means sending actions to it, and the parent bill page must be
        // among the pages that received them.
        assertTrue(spread.getSentActionPageIds().contains(parent.getPageId()));
    }

    @Test
    void taxCodeBringsItsRateAndMarksTheDecisionEdited() {
        DynamicObject m1 = saved("bd_material", "number", "M1", "name", "钢板");
        DynamicObject vat = saved("bd_taxrate", "number", "V13", "name", "13%", "taxrate", new BigDecimal("13"));
        config("CFG1", "2", of(
                fm("1", "entryentity.material", "物料", "8"),
                fm("3", "entryentity.taxitem", "税率", "A", "bindlevel", 1, "basedataentity", "bd_taxrate")), of());
        // One entry with qty 2, price 10 and no supplier.
        DynamicObject stored = bill(null, new Object[] {m1, null, 2, 10});
        // The decision page is the bill's parent; sumamount is set beforehand so that clearing it
        // can be observed.
        FormView decision = new FormView("src_decision");
        decision.getModel().setValue("sumamount", new BigDecimal("99"));
        BillShowParameter p = new BillShowParameter();
        p.setFormId("test_spreadbill");
        p.setPkId(stored.getPkValue());
        p.setParentPageId(decision.getPageId());
        BillView parent = new BillView(p);
        IDataModel model = parent.getModel();
        model.setValue("taxtype", "2");
        FormView spread = new FormView("pds_spreadreport");
        ExtPluginContext ctx = PdsSpreadHelper.createSpreadContext(spread, PdsSpreadMatrixConfigLoader.load("CFG1"), SPREAD);
        PdsSpreadHelper.setParentView(ctx, parent);
        PdsSpreadHelper.setSourceObjs(ctx, List.of(model.getEntryRowEntity("entryentity", 0)));
        PdsSpreadHelper.setReturnData(ctx, Map.of("spreadChanges", List.of(
                new PdsSpreadCellChange(0, "entryentity_taxitem", vat.getPkValue().toString(), null, null, null))));

        ExtPluginFactory.executeExtplugin("spread_return", ctx, false, PdsSpreadReturnHandler.class.getName());

        assertEquals("13%", ((DynamicObject) model.getValue("taxitem", 0)).getString("name"));
        // Setting the tax code also copies the rate 13 from the bd_taxrate record into taxrate.
        assertEquals(0, new BigDecimal("13").compareTo((BigDecimal) model.getValue("taxrate", 0)));
        // the rate feeds the recalculation: tax-inclusive price 10 * 1.13
        assertEquals(0, new BigDecimal("11.3").compareTo((BigDecimal) model.getValue("taxprice", 0)));
        // An edit through the sheet marks the decision page edited and clears its sumamount, and
        // both the decision page and the bill page receive actions.
        assertEquals(Boolean.TRUE, decision.getModel().getValue("isedited"));
        assertNull(decision.getModel().getValue("sumamount"));
        assertTrue(spread.getSentActionPageIds().containsAll(List.of(decision.getPageId(), parent.getPageId())));
    }
}
