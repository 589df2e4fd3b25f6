/*
 * Drives PdsSpreadMatrixRenderer directly with hand-built PdsSpreadMatrixConfig objects and
 * in-memory rows, then reads the drawn workbook back through the fixture. Each test lays out row
 * fields, a column group, an optional detail level and extra columns, then checks header
 * placement, data cells, subtotal and total rows, merged spans and the client calls that style
 * editable columns. Data cells keep the numbers from the rows, while total cells come back as
 * formatted strings.
 */
package kd.scm.pds.common.spread;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IClientViewProxy;
import kd.bos.mvc.form.FormView;

class PdsSpreadMatrixRendererTest extends SpreadFixture {

    private static Map<String, Object> row(String mat, String sup, String round, Object price, Object qty) {
        // The HashMap copy gives the renderer an ordinary mutable map, because Map.of itself is
        // immutable and rejects null values.
        return new java.util.HashMap<>(Map.of("mat", mat, "sup", sup, "round", round, "price", price, "qty", qty));
    }

    private static PdsSpreadFullConfig.TotalConfig total(String type, String agg, String groupBy) {
        PdsSpreadFullConfig.TotalConfig tc = new PdsSpreadFullConfig.TotalConfig();
        tc.setTotalType(type);
        tc.setAggType(agg);
        tc.setGroupBy(groupBy);
        return tc;
    }

    private static JSONObject draw(PdsSpreadMatrixConfig cfg, List<Map<String, Object>> data, FormView view) {
        // The renderer writes through the view's IClientViewProxy under the SPREAD key, and
        // sheet() then returns the last workbook that view received.
        new PdsSpreadMatrixRenderer(SPREAD, view.getService(IClientViewProxy.class), cfg, data).render();
        return sheet(view);
    }

    @Test
    void threeLevelTotalsLandUnderTheirDetailColumns() {
        PdsSpreadMatrixConfig cfg = new PdsSpreadMatrixConfig();
        cfg.addRowField(new PdsSpreadMatrixConfig.RowFieldConfig("mat", "物料", false, null));
        cfg.setColGroup(new PdsSpreadMatrixConfig.ColGroupConfig("sup", null));
        cfg.setColDetail(new PdsSpreadMatrixConfig.ColDetailConfig("round", null));
        PdsSpreadMatrixConfig.ExtraColConfig price = new PdsSpreadMatrixConfig.ExtraColConfig("price", "单价");
        price.setEditable(true);
        cfg.addExtraCol(price);
        cfg.addExtraCol(new PdsSpreadMatrixConfig.ExtraColConfig("qty", "数量"));
        // With three levels and two extra columns, each detail gets its own pair: R1 takes columns
        // 1–2 and R2 columns 3–4, under three header rows (group, detail, extra).
        cfg.setThreeLevel(true);
        cfg.setLockMode("3");
        cfg.setTotalConfigs(List.of(total("2", "2", null)));
        List<Map<String, Object>> data = List.of(row("钢板", "甲", "R1", 10, 1), row("螺栓", "甲", "R1", 5, 2),
                row("钢板", "甲", "R2", 8, 3));

        FormView view = new FormView("pds_spreadreport");
        JSONObject sheet = draw(cfg, data, view);

        // columns: 物料 | 甲: R1(单价, 数量) R2(单价, 数量); 3 header rows, data rows 3-4, total row 5
        assertEquals("R2", cell(sheet, 1, 3));
        assertEquals("数量", cell(sheet, 2, 4));
        assertEquals(8, cell(sheet, 3, 3));
        assertEquals("合计", cell(sheet, 5, 0));
        // The total row adds up each column: price under R1 is 10 + 5 = 15 and quantity is 1 + 2 =
        // 3, while R2 has only the single 钢板 row, so its totals are 8 and 3.
        assertEquals("15", cell(sheet, 5, 1));
        assertEquals("3", cell(sheet, 5, 2));
        assertEquals("8", cell(sheet, 5, 3));
        assertEquals("3", cell(sheet, 5, 4));
        // the editable price columns (one per detail) are whitened
        List<FormView.ClientCall> calls = view.getClientCalls();
        // The test takes the styling call to be the one just before autoFitColumns. Each data item
        // carries a range whose first entry names a column, and only columns 1 and 3 appear
        // because price is the only editable extra column.
        int fit = methods(view).indexOf("autoFitColumns");
        Object[] items = (Object[]) ((Map<?, ?>) calls.get(fit - 1).args()[0]).get("data");
        List<Object> cols = new java.util.ArrayList<>();
        for (Object item : items) {
            cols.add(((Map<?, ?>[]) ((Map<?, ?>) item).get("range"))[0].get("c"));
        }
        assertEquals(List.of(1, 3), cols);
    }

    @Test
    void subtotalsPerRowGroupAndAggregateKinds() {
        PdsSpreadMatrixConfig cfg = new PdsSpreadMatrixConfig();
        cfg.addRowField(new PdsSpreadMatrixConfig.RowFieldConfig("cls", "类别", true, null));
        cfg.addRowField(new PdsSpreadMatrixConfig.RowFieldConfig("mat", "物料", false, null));
        cfg.setColGroup(new PdsSpreadMatrixConfig.ColGroupConfig("sup", null));
        cfg.setColDetail(new PdsSpreadMatrixConfig.ColDetailConfig("round", null));
        cfg.setValueKey("price");
        PdsSpreadMatrixConfig.ExtraColConfig best = new PdsSpreadMatrixConfig.ExtraColConfig("best", "最低");
        best.setAggType("5");
        cfg.addExtraCol(best);
        // The expected values show the 类别 subtotals taking the larger value and the grand total
        // taking the mean: 钢 under R1 gives max(10, 4) = 10, its 最低 column gives max(7, 4) = 7,
        // and the total under R1 is (10 + 4 + 6) / 3 = 6.67.
        cfg.setTotalConfigs(List.of(total("3", "4", "cls"), total("2", "3", null)));
        List<Map<String, Object>> data = List.of(
                new java.util.HashMap<>(Map.of("cls", "钢", "mat", "A", "sup", "甲", "round", "R1", "price", 10)),
                new java.util.HashMap<>(Map.of("cls", "钢", "mat", "A", "sup", "甲", "round", "R2", "price", 7)),
                new java.util.HashMap<>(Map.of("cls", "钢", "mat", "B", "sup", "甲", "round", "R1", "price", 4)),
                new java.util.HashMap<>(Map.of("cls", "铜", "mat", "C", "sup", "甲", "round", "R1", "price", 6)));
        FormView view = new FormView("pds_spreadreport");

        JSONObject sheet = draw(cfg, data, view);

        // header rows 0-1; 钢: A (row 2), B (row 3), 小计 (row 4); 铜: C (5), 小计 (6); 合计 (7)
        assertEquals(7, cell(sheet, 2, 3));
        assertEquals(7, ((Number) cell(sheet, 2, 4)).intValue());
        assertEquals("钢小计", cell(sheet, 4, 0));
        assertEquals("10", cell(sheet, 4, 2));
        assertEquals("7", cell(sheet, 4, 4));
        assertEquals("铜小计", cell(sheet, 6, 1));
        assertEquals("合计", cell(sheet, 7, 0));
        assertEquals("6.67", cell(sheet, 7, 2));
        // 类别 merged over its two rows
        assertEquals(true, sheet.getJSONArray("spans").stream()
                .anyMatch(s -> ((JSONObject) s).getIntValue("row") == 2 && ((JSONObject) s).getIntValue("col") == 0
                        && ((JSONObject) s).getIntValue("rowCount") == 2));
    }

    @Test
    void groupWithoutDetailOrExtrasShowsValueInItsSingleColumn() {
        PdsSpreadMatrixConfig cfg = new PdsSpreadMatrixConfig();
        cfg.addRowField(new PdsSpreadMatrixConfig.RowFieldConfig("mat", "物料", false, null));
        cfg.setColGroup(new PdsSpreadMatrixConfig.ColGroupConfig("sup", null));
        cfg.setValueKey("price");
        cfg.setTotalConfigs(List.of(total("2", "2", null)));
        List<Map<String, Object>> data = List.of(row("钢板", "甲", "R1", 3, 1), row("钢板", "乙", "R1", 4, 1));

        JSONObject sheet = draw(cfg, data, new FormView("pds_spreadreport"));

        // columns: 物料 | 甲 | 乙; 1 header row, data row 1, total row 2
        assertEquals("乙", cell(sheet, 0, 2));
        // Without a detail level or extra columns, each supplier is a single column holding the
        // value key, price, and the total of 乙's lone row is 4.
        assertEquals(3, cell(sheet, 1, 1));
        assertEquals(4, cell(sheet, 1, 2));
        assertEquals("4", cell(sheet, 2, 2));
    }
}
