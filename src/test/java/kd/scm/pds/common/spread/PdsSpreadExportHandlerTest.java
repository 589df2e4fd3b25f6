/*
 * Tests the spread export plugin, which writes the context's data list as a pivot into an xlsx
 * workbook. The workbook is stored in the temp file cache, and its URL is opened on the view. Rows
 * come from the first mapping and column groups from the second mapping's values. The first test
 * checks the header layout, the numeric cells, and a fixed-value field written as its label with a
 * list validation. The second test checks that values still land in their own columns when the
 * column field has a dynamic column with no group, or a group with no dynamic columns.
 */
package kd.scm.pds.common.spread;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.mvc.form.FormView;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;

class PdsSpreadExportHandlerTest extends SpreadFixture {

    @Test
    void exportsThePivotAsWorkbookToTheTempCache() throws Exception {
        // Qty and level both carry bindlevel 1, so each supplier group gets the two columns.
        config("CFG1", "1", of(
                fm("1", "entryentity.remark", "物料", "0"),
                fm("2", "entryentity.material", "供应商", "0", "dimlevel", 1),
                fm("3", "entryentity.qty", "数量", "3", "bindlevel", 1),
                fm("3", "entryentity.level", "等级", "9", "bindlevel", 1, "fixedvalues", "A:优,B:良")), of());
        FormView view = new FormView("pds_spreadreport");
        ExtPluginContext ctx = PdsSpreadHelper.createSpreadContext(view, PdsSpreadMatrixConfigLoader.load("CFG1"), SPREAD);
        // Map.of rejects nulls, so the second row simply has no level key.
        PdsSpreadHelper.setDataList(ctx, List.of(
                Map.of("entryentity_remark", "钢板", "entryentity_material", "甲", "entryentity_qty", 3,
                        "entryentity_level", "B"),
                Map.of("entryentity_remark", "螺栓", "entryentity_material", "乙", "entryentity_qty", 5)));

        ExtPluginFactory.executeExtplugin("spread_export", ctx, false, PdsSpreadExportHandler.class.getName());

        // The opened URL is also the key for reading the file back from the temp file cache.
        String url = view.getOpenedUrls().get(0);
        try (XSSFWorkbook wb = new XSSFWorkbook(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url))) {
            Sheet sheet = wb.getSheetAt(0);
            // Row 0 holds group names, 甲 over column 1 and 乙 over column 3; row 1 holds the value
            // names.
            assertEquals("甲", sheet.getRow(0).getCell(1).getStringCellValue());
            assertEquals("数量", sheet.getRow(1).getCell(3).getStringCellValue());
            assertEquals("钢板", sheet.getRow(2).getCell(0).getStringCellValue());
            assertEquals(3.0, sheet.getRow(2).getCell(1).getNumericCellValue());
            // 螺栓 belongs to 乙, so its qty lands in column 3 of data row 3.
            assertEquals(5.0, sheet.getRow(3).getCell(3).getNumericCellValue());
            // the grade code shows as its label, with the labels offered as a drop-down
            assertEquals("良", sheet.getRow(2).getCell(2).getStringCellValue());
            assertEquals(List.of("优", "良"), sheet.getDataValidations().stream()
                    .map(v -> List.of(v.getValidationConstraint().getExplicitListValues())).findFirst().get());
        }
    }

    @Test
    void valuesAreWrittenWithOnlyAGroupOrOnlyADynamicColumn() throws Exception {
        // dimlevel 0: the column field is a dynamic column without a group; 1: a group without dynamic columns
        for (int dimlevel : new int[] {0, 1}) {
            // A separate config number per dimlevel keeps the two loads apart.
            config("CFG" + dimlevel, "1", of(
                    fm("1", "entryentity.remark", "物料", "0"),
                    fm("2", "entryentity.material", "轮次", "0", "dimlevel", dimlevel),
                    fm("3", "entryentity.qty", "数量", "3")), of());
            FormView view = new FormView("pds_spreadreport");
            ExtPluginContext ctx = PdsSpreadHelper.createSpreadContext(view,
                    PdsSpreadMatrixConfigLoader.load("CFG" + dimlevel), SPREAD);
            PdsSpreadHelper.setDataList(ctx, List.of(
                    Map.of("entryentity_remark", "钢板", "entryentity_material", "R1", "entryentity_qty", 3),
                    Map.of("entryentity_remark", "钢板", "entryentity_material", "R2", "entryentity_qty", 4)));

            ExtPluginFactory.executeExtplugin("spread_export", ctx, false, PdsSpreadExportHandler.class.getName());

            try (XSSFWorkbook wb = new XSSFWorkbook(CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .getInputStream(view.getOpenedUrls().get(0)))) {
                Sheet sheet = wb.getSheetAt(0);
                // Reading the last row avoids depending on how many header rows each layout
                // writes; R1 lands in column 1 and R2 in column 2.
                int last = sheet.getLastRowNum();
                assertEquals("钢板", sheet.getRow(last).getCell(0).getStringCellValue(), "dimlevel " + dimlevel);
                assertEquals(List.of(3.0, 4.0), List.of(sheet.getRow(last).getCell(1).getNumericCellValue(),
                        sheet.getRow(last).getCell(2).getNumericCellValue()), "dimlevel " + dimlevel);
            }
        }
    }
}
