/*
 * Runs the spread_render extension point end to end: a stored config and bill rows go through
 * PdsSpreadRenderHandler into the view's spread control, and the tests then read the sheet, the
 * context's cell mapping and the view's notices. render builds a fresh view and context on every
 * call and keeps the view in a field, so sheet(view) and the notices always refer to the latest
 * run. The tests cover a supplier matrix with totals, preview mock data, a text combo and the
 * three early exits.
 */
package kd.scm.pds.common.spread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;

class PdsSpreadRenderHandlerTest extends SpreadFixture {

    private FormView view;

    /**
     * Sources and preview mode must be on the context before executeExtplugin runs the handler
     * named by its class; a null sources list is passed through unchanged.
     */
    private ExtPluginContext render(PdsSpreadFullConfig full, List<DynamicObject> sources, boolean preview) {
        view = new FormView("pds_spreadreport");
        ExtPluginContext ctx = PdsSpreadHelper.createSpreadContext(view, full, SPREAD);
        PdsSpreadHelper.setSourceObjs(ctx, sources);
        PdsSpreadHelper.setPreviewMode(ctx, preview);
        ExtPluginFactory.executeExtplugin("spread_render", ctx, false, PdsSpreadRenderHandler.class.getName());
        return ctx;
    }

    @Test
    void rendersBillRowsPerSupplierWithPrecisionAndTotal() {
        DynamicObject cny = saved("bd_currency", "number", "CNY", "name", "人民币");
        DynamicObject m1 = saved("bd_material", "number", "M1", "name", "钢板");
        DynamicObject m2 = saved("bd_material", "number", "M2", "name", "螺栓");
        DynamicObject s1 = saved("bd_supplier", "number", "S1", "name", "甲公司");
        DynamicObject s2 = saved("bd_supplier", "number", "S2", "name", "乙公司");
        config("CFG1", "2", of(
                fm("1", "entryentity.material", "物料", "8"),
                fm("2", "entryentity.supplier", "供应商", "8", "dimlevel", 1),
                fm("3", "entryentity.price", "单价", "3", "bindlevel", 1, "iseditable", true, "precisiontype", "1"),
                fm("3", "entryentity.qty", "数量", "3", "bindlevel", 1)),
                of(new Object[] {"totaltype", "2", "totalaggtype", "2"}));
        // The entries are (material, supplier, qty, price): 钢板 comes from both suppliers and 螺栓
        // only from 甲, so 螺栓's cells under 乙 are empty, and 钢板's 乙 pair in columns 3–4 reads 12
        // and 4.
        DynamicObject bill = bill(cny, new Object[] {m1, s1, 1, 10}, new Object[] {m1, s2, 4, 12},
                new Object[] {m2, s1, 2, 5});

        ExtPluginContext ctx = render(PdsSpreadMatrixConfigLoader.load("CFG1"), rows(bill), false);

        assertTrue(ctx.isSucced());
        JSONObject sheet = sheet(view);
        // header: 物料 | 甲公司 (单价, 数量) | 乙公司 (单价, 数量)
        assertEquals("甲公司", cell(sheet, 0, 1));
        assertEquals("乙公司", cell(sheet, 0, 3));
        assertEquals("单价", cell(sheet, 1, 3));
        assertEquals("钢板", cell(sheet, 2, 0));
        assertEquals("螺栓", cell(sheet, 3, 0));
        assertEquals(12, ((Number) cell(sheet, 2, 3)).intValue());
        assertEquals(4, ((Number) cell(sheet, 2, 4)).intValue());
        assertEquals("", cell(sheet, 3, 3));
        // price format: default price precision (entry rows carry no currency)
        assertEquals("#,##0.0000", sheet.getJSONObject("data").getJSONObject("dataTable").getJSONObject("2")
                .getJSONObject("1").getJSONObject("style").getString("formatter"));
        // grand total row sums the supplier's quantities
        assertEquals("合计", cell(sheet, 4, 0));
        // The total under 甲's price is 10 + 5 = 15, formatted with the same four decimals, while
        // the quantity total 1 + 2 = 3 stays plain.
        assertEquals("15.0000", cell(sheet, 4, 1));
        assertEquals("3", cell(sheet, 4, 2));
        // The cell mapping leads from a sheet coordinate back to the source: (2, 3) is 钢板's price
        // under 乙, which is source row 1, the second entry.
        PdsSpreadCellMapping.CellRef ref = PdsSpreadHelper.getCellMapping(ctx).findByCoord(2, 3);
        assertEquals(1, ref.getDataIndex());
        assertEquals("entryentity_price", ref.getFieldAlias());
    }

    @Test
    void previewDrawsMockRowsWithoutData() {
        config("CFG2", "1", of(
                fm("1", "entryentity.material", "物料", "8"),
                fm("2", "entryentity.supplier", "供应商", "8", "dimlevel", 1),
                fm("3", "entryentity.qty", "数量", "3", "bindlevel", 1)), of());

        // Preview with no sources: the handler draws generated headers and values instead of
        // loading data, and leaves nine mock rows in the context's data list.
        ExtPluginContext ctx = render(PdsSpreadMatrixConfigLoader.load("CFG2"), null, true);

        JSONObject sheet = sheet(view);
        assertEquals("供应商3", cell(sheet, 0, 3));
        assertEquals("物料3", cell(sheet, 4, 0));
        assertEquals(32, ((Number) cell(sheet, 4, 2)).intValue());
        assertEquals(9, PdsSpreadHelper.getDataList(ctx).size());
    }

    @Test
    void rendersATextComboByItsCode() {
        config("CFG4", "1", of(fm("1", "entryentity.material", "物料", "8"), fm("1", "entryentity.level", "等级", "9")), of());
        DynamicObject bill = bill(null, new Object[] {saved("bd_material", "name", "钢板"), null, 1, 1});
        // level is set after bill() has already saved, so the bill is saved again before
        // rendering, and the sheet shows the stored code B.
        bill.getDynamicObjectCollection("entryentity").get(0).set("level", "B");

        render(PdsSpreadMatrixConfigLoader.load("CFG4"), rows(save(bill)), false);

        assertEquals("B", cell(sheet(view), 1, 1));
    }

    @Test
    void stopsWithTipWhenNoRowsLoadFailsOrNoDisplayConfig() {
        config("CFG3", "1", of(fm("1", "entryentity.material", "物料", "8")), of());
        PdsSpreadFullConfig full = PdsSpreadMatrixConfigLoader.load("CFG3");

        // With no sources the handler loads rows from the config; when none are found it fails the
        // context and shows the empty-data tip.
        ExtPluginContext ctx = render(full, null, false);
        assertFalse(ctx.isSucced());
        assertEquals("暂无数据。", view.getNotices().get(0).message());

        // The same config object is changed between runs, so each later run also carries the
        // earlier changes; an unknown entity gives the load-error tip naming the config and the
        // entity.
        full.setEntityKey("test_nosuchentity");
        ctx = render(full, null, false);
        assertFalse(ctx.isSucced());
        assertTrue(view.getNotices().get(0).message().startsWith("数据加载异常，请检查报表配置。\n配置方案：CFG3\n业务对象：test_nosuchentity"));

        // Without a display config the handler stops before drawing, so no setSpreadJson call
        // reaches the fresh view.
        full.setDisplayConfig(null);
        ctx = render(full, null, false);
        assertFalse(ctx.isSucced());
        assertEquals("报表展示配置缺失。", view.getNotices().get(0).message());
        assertFalse(methods(view).contains("setSpreadJson"));
    }
}
