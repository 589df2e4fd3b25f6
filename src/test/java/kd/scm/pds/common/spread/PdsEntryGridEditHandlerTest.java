/*
 * Exercises PdsEntryGridEditHandler on a rendered spread entry grid. editableGrid builds the grid
 * page from a config and rows, renders it, and stores the render context in the GridPage plugin's
 * editCtx. The tests cover formula and edit-condition updates, and collecting changed cells and
 * writing them back to a parent bill through spread_return. They also cover a basedata button that
 * opens an F7 list and sets the picked record.
 */
package kd.scm.pds.common.spread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;

class PdsEntryGridEditHandlerTest extends SpreadFixture {

    /** Renders the grid from the (scored) rows and from then on sends its property changes to entrygrid_edit. */
    private static FormView editableGrid(String config, List<DynamicObject> rows) {
        // Marks the first row as scored before the builder sees the rows.
        rows.get(0).set("scorerscored", true);
        PdsEntryGridBuilder builder = new PdsEntryGridBuilder(PdsSpreadMatrixConfigLoader.load(config), rows);
        FormView view = gridPage(builder);
        ExtPluginContext ctx = renderGrid(view, builder, rows, null);
        ((GridPage) view.getPlugins().get(0)).editCtx = ctx;
        return view;
    }

    /**
     * Reads back the context stored by editableGrid.
     */
    private static ExtPluginContext ctxOf(FormView view) {
        return ((GridPage) view.getPlugins().get(0)).editCtx;
    }

    @Test
    void editsRecomputeFormulasAndApplyEditConditions() {
        goods();
        // Price is open only where the row's quantity is nonzero, and amount multiplies quantity
        // by price. Tax evaluates its tagged expression, amount × 0.1, and remark is 有报价 or 无报价 by
        // quantity. Taxprice is a numeric text column with format 0.00.
        config("EG", "3", of(
                fm("1", "entryentity.material", "物料", "8"),
                fm("2", "entryentity.supplier", "供应商", "8", "dimlevel", 1),
                fm("3", "entryentity.qty", "数量", "3", "iseditable", true),
                fm("3", "entryentity.price", "单价", "3", "iseditable", true, "editcondition", "entryentity_qty!=0"),
                fm("3", "entryentity.amount", "金额", "3", "calcformula", "entryentity.qty*entryentity.price"),
                fm("3", "entryentity.tax", "税额", "3", "calcformula", "税额",
                        "calcformula_tag", "{\"expression\":\"entryentity_amount*0.1\"}"),
                fm("3", "entryentity.remark", "结论", "0", "calcformula", "IFTEXT(entryentity_qty,有报价,无报价)"),
                fm("3", "entryentity.taxprice", "折扣", "0", "iseditable", true, "format", "0.00")), of());
        DynamicObject bill = bill(null, new Object[] {m1, s1, 1, 10}, new Object[] {m1, s2, 4, 12},
                new Object[] {m2, s1, 2, 5});
        FormView view = editableGrid("EG", rows(bill));
        IDataModel grid = view.getModel();

        // Grid row 1 is the m2 row, which has no s2 entry, so its quantity is empty and the remark
        // formula gives 无报价.
        assertEquals("无报价", grid.getValue(dim("remark", s2), 1));
        grid.setValue(dim("qty", s2), new BigDecimal("3"), 0);
        // The s2 cell of row 0 has price 12, so quantity 3 gives an amount of 3 × 12 = 36.
        assertNum(36, grid.getValue(dim("amount", s2), 0));
        // the amount's change in turn feeds the tax formula (evaluated by the host formula engine)
        assertNum("3.6", grid.getValue(dim("tax", s2), 0));
        // no quantity: a price typed in is reset and closed
        grid.setValue(dim("price", s2), new BigDecimal("7"), 1);
        // Row 1 has no quantity for s2, so the edit condition entryentity_qty!=0 fails: the 7
        // becomes 0 and the cell is disabled.
        assertNum(0, grid.getValue(dim("price", s2), 1));
        assertFalse(view.isEnable(dim("price", s2), 1));
        // a quantity opens the price again; zeroing a quantity zeroes and closes its price
        grid.setValue(dim("qty", s2), new BigDecimal("2"), 1);
        assertTrue(view.isEnable(dim("price", s2), 1));
        grid.setValue(dim("qty", s1), BigDecimal.ZERO, 0);
        assertNum(0, grid.getValue(dim("price", s1), 0));
        // A zero quantity gives an amount of 0 × 0 = 0 and flips the remark to 无报价.
        assertNum(0, grid.getValue(dim("amount", s1), 0));
        assertFalse(view.isEnable(dim("price", s1), 0));
        assertEquals("无报价", grid.getValue(dim("remark", s1), 0));
        // a numeric text column takes numbers only
        grid.setValue(dim("taxprice", s1), "9.5", 1);
        grid.setValue(dim("taxprice", s1), "abc", 1);
        assertEquals("9.5", grid.getValue(dim("taxprice", s1), 1));
    }

    @Test
    void collectedMatrixEditsGoBackToTheirBillRows() {
        goods();
        config("EG", "2", of(
                fm("1", "entryentity.material", "物料", "8"),
                fm("2", "entryentity.supplier", "供应商", "8", "dimlevel", 1),
                fm("3", "entryentity.price", "单价", "3", "iseditable", true),
                fm("3", "entryentity.qty", "数量", "3")), of());
        // Rows are given in the order m1/s1, m2/s2, m1/s2; grid row 0 is m1, so its s2 cell
        // belongs to source row 2.
        DynamicObject stored = bill(null, new Object[] {m1, s1, 1, 10}, new Object[] {m2, s2, 2, 5},
                new Object[] {m1, s2, 4, 12});
        BillShowParameter p = new BillShowParameter();
        p.setFormId("test_spreadbill");
        p.setPkId(stored.getPkValue());
        p.setParentPageId(new FormView("pds_spreadreport").getPageId());
        BillView parent = new BillView(p);
        // The grid's source rows are taken from the parent view's model, and the return step is
        // expected to write into that model.
        List<DynamicObject> sources = List.copyOf(parent.getModel().getEntryEntity("entryentity"));
        FormView view = editableGrid("EG", sources);
        view.getModel().setValue(dim("price", s2), new BigDecimal("11"), 0);

        List<PdsSpreadCellChange> changes = PdsSpreadHelper.getEntryGridEditHandler(ctxOf(view)).collectChanges();

        // 钢板/乙公司 is source row 2; cells without a source row give nothing
        assertEquals(3, changes.size());
        PdsSpreadCellChange edited = changes.get(1);
        // The edited cell maps back to data index 2, its source row, and to the column alias
        // entryentity_price.
        assertEquals(2, edited.getDataIndex());
        assertEquals("entryentity_price", edited.getFieldAlias());
        ExtPluginContext ret = PdsSpreadHelper.createSpreadContext(view, PdsSpreadMatrixConfigLoader.load("EG"), null);
        PdsSpreadHelper.setParentView(ret, parent);
        PdsSpreadHelper.setSourceObjs(ret, sources);
        PdsSpreadHelper.setReturnData(ret, Map.of("spreadChanges", changes));
        // The return handler reads the changes under the spreadChanges key of the return data and
        // applies them to the parent view.
        ExtPluginFactory.executeExtplugin("spread_return", ret, false, PdsSpreadReturnHandler.class.getName());
        assertNum(11, parent.getModel().getValue("price", 2));
        // Source row 1, m2/s2, keeps its price 5; only row 2 takes the 11.
        assertNum(5, parent.getModel().getValue("price", 1));
    }

    @Test
    void basedataButtonPicksARecordAndFlatEditsSkipSubtotalRows() {
        goods();
        // totaltype 3 with groupby entryentity_material is expected to add subtotal rows by
        // material.
        config("EG", "2", of(
                fm("1", "entryentity.material", "物料", "8"),
                fm("3", "entryentity.supplier", "供应商", "8", "iseditable", true, "basedataentity", "bd_supplier"),
                fm("3", "entryentity.qty", "数量", "3", "iseditable", true)),
                of(new Object[] {"totaltype", "3", "groupby", "entryentity_material"}));
        DynamicObject bill = bill(null, new Object[] {m1, s1, 1, 10}, new Object[] {m1, s1, 4, 12},
                new Object[] {m2, s1, 2, 5});
        FormView view = editableGrid("EG", rows(bill));
        // Rows 0 and 1 are the two m1 rows, so row 2 is their subtotal, captioned with the
        // material name followed by 小计.
        assertEquals("钢板小计", view.getModel().getValue("entryentity_material", 2));
        ExtPluginContext ctx = ctxOf(view);
        // With no property change set, the run is driven by the button keys that follow.
        PdsSpreadHelper.setPropertyChangedArgs(ctx, null);
        ctx.getParamMap().put("buttonFieldKey", "entryentity_supplier");
        ctx.getParamMap().put("buttonRowIndex", 3);
        // The F7 close callback is aimed at the GridPage plugin.
        ctx.getParamMap().put("callbackClass", GridPage.class.getName());

        ExtPluginFactory.executeExtplugin("entrygrid_edit", ctx, false, PdsEntryGridEditHandler.class.getName());
        ListShowParameter f7 = (ListShowParameter) view.getShownForms().get(0);
        // The button opens an F7 list of the basedata entity set on the field, bd_supplier.
        assertEquals("bd_supplier", f7.getBillFormId());
        FormView list = (FormView) view.getView(f7.getPageId());
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.add(new ListSelectedRow(s2.getPkValue()));
        // Returning s2 from the list and closing it is expected to fill the supplier of grid row
        // 3.
        list.returnDataToParent(picked);
        list.close();

        assertEquals("乙公司", view.getModel().getValue("entryentity_supplier", 3));
        // An updated key is the field alias, a # and the row index.
        assertTrue(view.getUpdatedKeys().contains("entryentity_supplier#3"));
        List<PdsSpreadCellChange> changes = PdsSpreadHelper.getEntryGridEditHandler(ctx).collectChanges();
        // three source rows, two fields each; the grid row of 螺栓 (after the first subtotal) is source row 2
        assertEquals(6, changes.size());
        // Change 4 is the supplier of source row 2, now s2's pk; change 5 is its quantity, still
        // 2.
        assertEquals(2, changes.get(4).getDataIndex());
        assertNum(s2.getPkValue(), changes.get(4).getNewValue());
        assertNum(2, changes.get(5).getNewValue());
    }
}
