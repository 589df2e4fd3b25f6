/*
 * Tests the entry-grid render plugin, which turns bill entry rows into a grid on a view. The grid
 * has one column per supplier for each value field, formula amounts, total rows, locked and
 * coloured columns, and edit conditions. Each test saves a config with config(...) before
 * PdsSpreadMatrixConfigLoader.load reads it. It then gives PdsEntryGridBuilder one of three
 * sources: source rows, query filters, or preview mode. It runs the "entrygrid_render" plugin,
 * either through renderGrid or directly by class name, and reads cells back by alias with grid and
 * dim. The loader and edit handler that the plugin stores in the context are checked through
 * PdsSpreadHelper.
 */
package kd.scm.pds.common.spread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;

class PdsEntryGridRenderHandlerTest extends SpreadFixture {

    /**
     * Source bill of the last setUp, kept so the test body can pass the same rows(bill) to
     * renderGrid.
     */
    private DynamicObject bill;

    /** Quantities and prices per supplier, price editable only where a quantity is offered, amount = qty*price. */
    private PdsEntryGridBuilder setUp(boolean scored, Object[] total) {
        goods();
        // The supplier mapping carries dimlevel 1, which is what gives qty, price and amount one
        // column per supplier, addressed as dim("qty", s2).
        config("EG", "3", of(
                fm("1", "entryentity.material", "物料", "8"),
                fm("2", "entryentity.supplier", "供应商", "8", "dimlevel", 1),
                fm("3", "entryentity.qty", "数量", "3", "iseditable", true),
                fm("3", "entryentity.price", "单价", "3", "iseditable", true, "editcondition", "entryentity_qty!=0"),
                fm("3", "entryentity.amount", "金额", "3", "calcformula", "entryentity.qty*entryentity.price")),
                total == null ? of() : of(total));
        // Entry rows are m1/s1 with qty 1 and price 10 (amount 10), m1/s2 with 4 and 12 (amount
        // 48), and m2/s1 with 2 and 5 (amount 10), so m2 has no s2 offer.
        bill = bill(null, new Object[] {m1, s1, 1, 10}, new Object[] {m1, s2, 4, 12}, new Object[] {m2, s1, 2, 5});
        // Only the third entry row gets the scored flag; the query test passes false to see
        // editable values cleared.
        bill.getDynamicObjectCollection("entryentity").get(2).set("scorerscored", scored);
        return new PdsEntryGridBuilder(PdsSpreadMatrixConfigLoader.load("EG"), rows(bill));
    }

    @Test
    void loadsSourceRowsPivotedWithTotalLocksStylesAndFormulas() {
        // With a total config the grid gains a row after the two material rows, so three rows are
        // expected.
        PdsEntryGridBuilder builder = setUp(true, new Object[] {"totaltype", "2", "totalaggtype", "2"});
        FormView view = gridPage(builder);

        ExtPluginContext ctx = renderGrid(view, builder, rows(bill), null);

        assertEquals(3, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("钢板", grid(view, "entryentity_material", 0));
        // Row 0 is m1, and its s2 amount is 4 * 12 = 48 from the calcformula.
        assertNum(4, grid(view, dim("qty", s2), 0));
        assertNum(48, grid(view, dim("amount", s2), 0));
        assertNum(10, grid(view, dim("amount", s1), 1));
        // 螺栓 has no offer of 乙公司: its price is zeroed and closed by the edit condition
        assertNum(0, grid(view, dim("price", s2), 1));
        // The editcondition entryentity_qty!=0 is checked per supplier column, so the s1 price of
        // the same row stays open because its qty is 2.
        assertFalse(view.isEnable(dim("price", s2), 1));
        assertTrue(view.isEnable(dim("price", s1), 1));
        assertEquals("合计", grid(view, "entryentity_material", 2));
        // The total row sums the s1 qty of both materials, 1 + 2 = 3, and is closed even though
        // qty is editable.
        assertNum(3, grid(view, dim("qty", s1), 2));
        assertFalse(view.isEnable(dim("qty", s1), 2));
        // Client calls are reduced to "key.method=firstArg" text so they can be matched as
        // strings.
        List<String> calls = view.getClientCalls().stream()
                .map(c -> c.key() + "." + c.method() + "=" + c.args()[0]).toList();
        assertTrue(calls.containsAll(List.of("entryentity.entryentity_material.lock=true",
                "entryentity." + dim("amount", s1) + ".lock=true",
                "entryentity." + dim("qty", s1) + ".backColor=#E8F0FE",
                "entryentity." + dim("qty", s2) + ".backColor=#E5F5F2",
                "entryentity." + dim("price", s2) + ".tableHeaderCellBackColor=#FFFFFF")));
        // The editable qty column is the one column not locked, unlike material and the calculated
        // amount.
        assertFalse(calls.contains("entryentity." + dim("qty", s1) + ".lock=true"));
        // The loader's count matches the three source entry rows.
        assertEquals(3, PdsSpreadHelper.getEntryGridDataLoader(ctx).getLoadedRowCount());
        assertNotNull(PdsSpreadHelper.getEntryGridEditHandler(ctx));
    }

    @Test
    void queryModeLoadsFilteredBillsAndClearsEditableValuesWhileNothingIsScored() {
        setUp(false, null);
        DynamicObject first = bill(null, new Object[] {saved("bd_material", "number", "M3", "name", "垫片"), s1, 1, 10});
        DynamicObject second = bill(null, new Object[] {saved("bd_material", "number", "M4", "name", "螺母"), s2, 2, 5});
        // Built without rows, the builder must get its data from the id filter on the two new
        // bills.
        PdsEntryGridBuilder builder = new PdsEntryGridBuilder(PdsSpreadMatrixConfigLoader.load("EG"));
        QFilter[] filters = new QFilter("id", "in", new Object[] {first.getPkValue(), second.getPkValue()}).toArray();
        builder.setQFilters(filters);
        FormView view = gridPage(builder);
        // The parent view holds one entry row but is not the data source here; the rows come from
        // the filter.
        FormView parent = new FormView("test_spreadbill");
        parent.getModel().createNewEntryRow("entryentity");
        // The context needs the builder, filters and parent view set before the plugin runs.
        ExtPluginContext ctx = PdsSpreadHelper.createSpreadContext(view, builder.getFullConfig(), null);
        PdsSpreadHelper.setEntryGridBuilder(ctx, builder);
        PdsSpreadHelper.setQfilters(ctx, filters);
        PdsSpreadHelper.setParentView(ctx, parent);

        ExtPluginFactory.executeExtplugin("entrygrid_render", ctx, false, PdsEntryGridRenderHandler.class.getName());

        // One row per loaded bill and no total row, since setUp was called without a total config.
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("螺母", grid(view, "entryentity_material", 1));
        assertNum(10, grid(view, dim("amount", s1), 0));
        assertNum(10, grid(view, dim("amount", s2), 1));
        // Nothing is scored, so the editable s2 qty of the second bill is blank, while its amount
        // still shows 2 * 5 = 10.
        assertNull(grid(view, dim("qty", s2), 1));
        // a query load keeps no grid-to-source index: matrix edits cannot be collected
        assertThrows(IllegalStateException.class, () -> PdsSpreadHelper.getEntryGridEditHandler(ctx).collectChanges());
    }

    @Test
    void previewFillsSampleRowsUnderPlaceholderColumns() {
        // Only the config of setUp is reused; the preview builder gets no source rows.
        PdsEntryGridBuilder builder = new PdsEntryGridBuilder(setUp(true, null).getFullConfig());
        builder.setPreviewMode(true);
        FormView view = gridPage(builder);
        ExtPluginContext ctx = PdsSpreadHelper.createSpreadContext(view, builder.getFullConfig(), null);
        PdsSpreadHelper.setEntryGridBuilder(ctx, builder);
        PdsSpreadHelper.setPreviewMode(ctx, true);

        ExtPluginFactory.executeExtplugin("entrygrid_render", ctx, false, PdsEntryGridRenderHandler.class.getName());

        // Preview columns are keyed "preview_N" with sample supplier labels in place of real
        // suppliers.
        assertEquals("供应商3", builder.getColDimValues().get("preview_3"));
        assertEquals("物料3", grid(view, "entryentity_material", 2));
        // The preview price cell's alias is built from the field alias plus the placeholder key.
        assertNum(32, grid(view, "entryentity_price_preview_2", 2));
    }

    @Test
    void aggregateRowsTakeTheirTypeAndLabelTheMiddleTextColumn() {
        goods();
        // The remark text column sits between material and taxrate, and the group subtotal label
        // is written into it.
        config("AG", "2", of(fm("1", "entryentity.material", "物料", "8"), fm("1", "entryentity.remark", "说明", "0"),
                fm("1", "entryentity.taxrate", "税率", "3"), fm("3", "entryentity.qty", "数量", "3")),
                of(new Object[] {"totaltype", "3", "groupby", "entryentity_material", "totalaggtype", "4"},
                        new Object[] {"totaltype", "2", "totalaggtype", "3"}));
        // Two m1 rows (qty 1 and 2) and one m2 row (qty 2), all from s1, so the groups have
        // different sizes.
        bill = bill(null, new Object[] {m1, s1, 1, 0}, new Object[] {m1, s1, 2, 0}, new Object[] {m2, s1, 2, 0});
        PdsEntryGridBuilder builder = new PdsEntryGridBuilder(PdsSpreadMatrixConfigLoader.load("AG"), rows(bill));
        FormView view = gridPage(builder);

        renderGrid(view, builder, rows(bill), null);

        // 钢板 1, 2 | max 2 | 螺栓 2 | max 2 | average of all 5/3
        assertEquals("钢板小计", grid(view, "entryentity_remark", 2));
        assertNum(2, grid(view, "entryentity_qty", 2));
        // Rows are m1, m1, subtotal, m2, subtotal, grand total, which puts the grand total at
        // index 5.
        assertEquals("合计", grid(view, "entryentity_remark", 5));
        assertNum("1.67", grid(view, "entryentity_qty", 5));
    }
}
