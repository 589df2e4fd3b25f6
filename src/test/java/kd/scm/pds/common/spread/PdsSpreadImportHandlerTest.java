/*
 * Tests the spread import plugin, which reads xlsx bytes from the context into a rendered entry
 * grid. A flat file, whose header row names the editable fields, replaces all grid rows and skips
 * blank rows. A file in the matrix export layout (group names, value names, one row per material)
 * updates matching grid rows per supplier and adds none. A file that matches no column, or is not
 * a workbook, fails with a message. Each import runs in a fresh context, which also receives the
 * builder's column dimension values.
 */
package kd.scm.pds.common.spread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;

class PdsSpreadImportHandlerTest extends SpreadFixture {

    /** An .xlsx file with the rows (numbers as numeric cells). */
    private static byte[] xlsx(Object[]... rows) throws Exception {
        try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = wb.createSheet();
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    Object v = rows[r][c];
                    if (v instanceof Number) {
                        row.createCell(c).setCellValue(((Number) v).doubleValue());
                    } else {
                        row.createCell(c).setCellValue((String) v);
                    }
                }
            }
            wb.write(out);
            return out.toByteArray();
        }
    }

    /**
     * A new context per call keeps the result and message of one import out of the next.
     */
    private static ExtPluginContext importInto(FormView view, PdsEntryGridBuilder builder, byte[] file) {
        ExtPluginContext ctx = PdsSpreadHelper.createSpreadContext(view, builder.getFullConfig(), SPREAD);
        PdsSpreadHelper.setImportFileBytes(ctx, file);
        PdsSpreadHelper.setImportColDimValues(ctx, builder.getColDimValues());
        ExtPluginFactory.executeExtplugin("spread_import", ctx, false, PdsSpreadImportHandler.class.getName());
        return ctx;
    }

    @Test
    void flatFileReplacesTheGridRows() throws Exception {
        goods();
        config("FLAT", "2", of(
                fm("1", "entryentity.material", "物料", "8"),
                fm("3", "entryentity.remark", "备注", "0", "iseditable", true),
                fm("3", "entryentity.qty", "数量", "3", "iseditable", true),
                fm("3", "entryentity.agreed", "同意", "7", "iseditable", true)), of());
        // Three loaded rows, so the replacement down to two rows is visible.
        DynamicObject bill = bill(null, new Object[] {m1, null, 1, 1}, new Object[] {m1, null, 2, 2},
                new Object[] {m1, null, 3, 3});
        PdsEntryGridBuilder builder = new PdsEntryGridBuilder(PdsSpreadMatrixConfigLoader.load("FLAT"), rows(bill));
        FormView view = gridPage(builder);
        renderGrid(view, builder, rows(bill), null);

        // The all-blank middle row is dropped, "是"/"否" become TRUE/FALSE, and 7.5 stays a decimal
        // qty.
        ExtPluginContext ctx = importInto(view, builder, xlsx(new Object[] {"备注", "数量", "同意"},
                new Object[] {"加急", 7.5, "是"}, new Object[] {"", "", ""}, new Object[] {"", 3, "否"}));

        assertTrue(ctx.isSucced());
        // the three loaded rows are replaced by the two filled rows of the file
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("加急", grid(view, "entryentity_remark", 0));
        assertNum("7.5", grid(view, "entryentity_qty", 0));
        assertEquals(Boolean.TRUE, grid(view, "entryentity_agreed", 0));
        assertNum("3", grid(view, "entryentity_qty", 1));
        assertEquals(Boolean.FALSE, grid(view, "entryentity_agreed", 1));

        // text in the number column fails the import, and every row of the file is still there
        ctx = importInto(view, builder, xlsx(new Object[] {"备注", "数量", "同意"},
                new Object[] {"a", 5, "是"}, new Object[] {"b", "abc", "否"}, new Object[] {"c", 7, "是"}));
        // The failed second import has still written all three of its rows, with row 2 holding qty
        // 7.
        assertFalse(ctx.isSucced());
        assertEquals(3, view.getModel().getEntryRowCount("entryentity"));
        assertNum("7", grid(view, "entryentity_qty", 2));
    }

    @Test
    void matrixFileUpdatesTheMatchingRowsPerSupplier() throws Exception {
        goods();
        config("MX", "2", of(
                fm("1", "entryentity.material", "物料", "8"),
                fm("2", "entryentity.supplier", "供应商", "8", "dimlevel", 1),
                fm("3", "entryentity.qty", "数量", "3", "iseditable", true),
                fm("3", "entryentity.price", "单价", "3", "iseditable", true)), of());
        DynamicObject bill = bill(null, new Object[] {m1, s1, 1, 10}, new Object[] {m1, s2, 4, 12},
                new Object[] {m2, s1, 2, 5});
        rows(bill).get(0).set("scorerscored", true);
        PdsEntryGridBuilder builder = new PdsEntryGridBuilder(PdsSpreadMatrixConfigLoader.load("MX"), rows(bill));
        FormView view = gridPage(builder);
        renderGrid(view, builder, rows(bill), null);

        // the layout of an export: supplier names, then the value names, then one row per material
        ExtPluginContext ctx = importInto(view, builder, xlsx(new Object[] {"物料", "甲公司", "", "乙公司", ""},
                new Object[] {"", "数量", "单价", "数量", "单价"},
                new Object[] {"螺栓", 6, 4.5, "", 8},
                new Object[] {"垫片", 1, 1, 1, 1}));

        assertTrue(ctx.isSucced());
        // Only the 螺栓 grid row matched, so one row is reported updated.
        assertEquals("1", ctx.getResultMap().get("updatedRows"));
        assertNum("6", grid(view, dim("qty", s1), 1));
        assertNum("4.5", grid(view, dim("price", s1), 1));
        assertNum("8", grid(view, dim("price", s2), 1));
        // The 钢板 row is not in the file, so its s2 qty keeps the loaded 4.
        assertNum("4", grid(view, dim("qty", s2), 0));
        // 垫片 is not in the grid: no row is added
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void refusesFilesThatDoNotFitTheGrid() throws Exception {
        // The only grid column is qty, and the builder has no rows, so the grid starts empty.
        config("FLAT", "2", of(fm("3", "entryentity.qty", "数量", "3", "iseditable", true)), of());
        PdsEntryGridBuilder builder = new PdsEntryGridBuilder(PdsSpreadMatrixConfigLoader.load("FLAT"));
        FormView view = gridPage(builder);

        // A header of 金额 matches no grid column and gives the mismatch message.
        ExtPluginContext ctx = importInto(view, builder, xlsx(new Object[] {"金额"}, new Object[] {5}));
        assertFalse(ctx.isSucced());
        assertTrue(ctx.getMessage().toString().startsWith("您导入的数据与当前表格不匹配"));
        // Bytes that are not a workbook give the empty-or-bad-format message instead.
        ctx = importInto(view, builder, "not a workbook".getBytes());
        assertFalse(ctx.isSucced());
        assertEquals("导入文件为空或格式不正确。", ctx.getMessage().toString());
        // Neither failed import added rows to the empty grid.
        assertEquals(0, view.getModel().getEntryRowCount("entryentity"));
    }
}
