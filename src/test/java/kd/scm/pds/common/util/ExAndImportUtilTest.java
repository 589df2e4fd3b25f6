/*
 * Checks ExAndImportUtil against an in-memory POI workbook and the pds_fieldmapper metadata. The
 * export test writes a header, one data row, a header comment and a list validation through the
 * utility, then reads the cells back; it also checks how getRowVal renders combo values and
 * decimals. The import test sends bad text through the parsers with one shared StringBuilder,
 * which collects a message for each rejected value. The last test checks that validateImportData
 * compares the parsed rows from the start index onward with the entry's row count.
 */
package kd.scm.pds.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.impt.SheetHandler.ParsingRow;
import kd.bos.mvc.form.FormView;
import kd.scm.common.util.excel.ExcelDataEntity;
import kd.scm.pds.common.entity.DataImportSheetHandler;
import kd.scm.pds.common.testsupport.StandInTest;

class ExAndImportUtilTest extends StandInTest {

    @Test
    void exportWritesHeaderRowsCommentsAndListValidations() throws Exception {
        XSSFWorkbook wb = new XSSFWorkbook();
        wb.createSheet("Sheet0");
        ExcelDataEntity excel = new ExcelDataEntity(wb);
        excel.setColumnKeyList(Arrays.asList("number", "enable"));
        // The header is expected in row 0 of Sheet0 and the values in row 1, which is where the
        // assertions below read them.
        ExAndImportUtil.setExcelHeaderCustom(excel, Arrays.asList("Number", "Enable"), 0);
        excel.createRow(0, 1);
        // The BigDecimal 2.5 has to end up as a numeric cell, because it is read back with
        // getNumericCellValue as the double 2.5.
        ExAndImportUtil.setRowValue(excel, 0, 1, Arrays.asList("A-1", new BigDecimal("2.5")));
        // Both maps are keyed by column key, not caption: "number" puts a comment on header cell
        // 0, and "enable" becomes a data validation whose explicit list keeps the given order.
        ExAndImportUtil.setCellFormat(excel, Map.of("number", "unique code"), Map.of("enable", Arrays.asList("可用", "禁用")), 0);

        XSSFSheet sheet = wb.getSheet("Sheet0");
        assertEquals("Enable", sheet.getRow(0).getCell(1).getStringCellValue());
        assertEquals(2.5, sheet.getRow(1).getCell(1).getNumericCellValue());
        assertEquals("unique code", sheet.getRow(0).getCell(0).getCellComment().getString().getString());
        assertEquals(Arrays.asList("可用", "禁用"), Arrays.asList(
                sheet.getDataValidations().get(0).getValidationConstraint().getExplicitListValues()));

        DynamicObject mapper = create("pds_fieldmapper", "enable", "0");
        IDataEntityProperty enable = mapper.getDataEntityType().getProperties().get("enable");
        // For a combo property the stored value "0" is turned into its caption, so exported sheets
        // show captions rather than raw values.
        assertEquals("禁用", ExAndImportUtil.getRowVal(mapper, enable, "enable", "0", 2, 0));
        // With no property, a decimal is rounded to the precision argument 2, so 2.345 becomes
        // 2.35.
        assertEquals(new BigDecimal("2.35"), ExAndImportUtil.getRowVal(mapper, null, "x", new BigDecimal("2.345"), 2, 0));
        // A zero decimal is exported as an empty string rather than "0.00".
        assertEquals("", ExAndImportUtil.getRowVal(mapper, null, "x", new BigDecimal("0.00"), 2, 0));
    }

    @Test
    void importParsesValuesAndReportsBadOnes() {
        MainEntityType type = EntityMetadataCache.getDataEntityType("pds_fieldmapper");
        IDataEntityProperty enable = type.getProperties().get("enable");
        IDataEntityProperty number = type.getProperties().get("number");
        // Every parser below appends its rejection text to this one builder, so its length shows
        // whether anything failed.
        StringBuilder msg = new StringBuilder();
        assertEquals(Boolean.FALSE, ExAndImportUtil.getBooleanVal(number, "否", msg));
        assertEquals("1", ExAndImportUtil.getComobVal(enable, "可用", msg));
        assertEquals("0", ExAndImportUtil.getComobVal(enable, "0", msg));
        // Slash-separated dates are accepted, and the result is compared with local midnight
        // through Timestamp.valueOf.
        assertEquals(java.sql.Timestamp.valueOf("2024-02-03 00:00:00").getTime(),
                ((java.util.Date) ExAndImportUtil.getDateVal(number, "2024/02/03", msg)).getTime());
        // None of the valid inputs above may have added a message.
        assertEquals(0, msg.length());

        // Rejected inputs do not throw: unknown boolean text and unknown combo captions give "",
        // and an impossible month gives null.
        assertEquals("", ExAndImportUtil.getBooleanVal(number, "yes", msg));
        assertNull(ExAndImportUtil.getDateVal(number, "2024-13-01", msg));
        assertEquals("", ExAndImportUtil.getComobVal(enable, "x", msg));
        ExAndImportUtil.validatePriceVal(number, "1.2300", 2, msg);
        ExAndImportUtil.validatePriceVal(number, "1.000", 2, msg);
        // Exactly four newline-separated entries are expected from the three rejections and the
        // two price checks together; the collected text is passed as the failure message, so a
        // mismatch shows what was written.
        assertEquals(4, msg.toString().split("\n").length, msg.toString());
        // Only reference properties appear, mapped to the entity they point to, so the plain text
        // field "number" is absent.
        Map<String, String> refs = ExAndImportUtil.getDynamicBdProperties(type);
        assertEquals("bos_user", refs.get("creator"));
        assertFalse(refs.containsKey("number"));
    }

    @Test
    void importedRowCountMustMatchTheEntryUnlessRowsMayBeAdded() {
        FormView view = new FormView("src_project");
        // The entry gets two rows, and the handler below receives four parsed rows, indexed 0 to
        // 3.
        view.getModel().createNewEntryRow("entryentity");
        view.getModel().createNewEntryRow("entryentity");
        DataImportSheetHandler handler = new DataImportSheetHandler();
        for (int i = 0; i < 4; i++) {
            handler.handleRow(new ParsingRow(i, Map.of(0, "v" + i)));
        }
        // From start index 1 three rows would be imported into two entry rows, so the check fails
        // and posts one notice.
        handler.setStartImportRowIndex(1);
        assertFalse(ExAndImportUtil.validateImportData(handler, view, "entryentity", false));
        assertEquals(1, view.getNotices().size());
        // Passing true lets extra rows be added, so the same mismatch is accepted.
        assertTrue(ExAndImportUtil.validateImportData(handler, view, "entryentity", true));
        // From start index 2 exactly two rows remain, which matches the entry without adding rows.
        handler.setStartImportRowIndex(2);
        assertTrue(ExAndImportUtil.validateImportData(handler, view, "entryentity", false));
    }
}
