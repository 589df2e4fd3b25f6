/*
 * Checks Excel export and import of a form's entry rows through AbstractBillImportEdit. Clicking
 * exportdata writes a workbook to the temp-file cache and opens its URL on the view. The workbook
 * is read back with POI and edited, and the result is uploaded to the attachment file service.
 * That service's URL is then passed to the plug-in as an importdata upload event. The header row
 * marks each column with a "${field}" placeholder, which is how the tests find the columns to
 * edit.
 */
package kd.scm.pds.common.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.mvc.form.FormView;
import kd.scm.pds.common.testsupport.StandInTest;

public class AbstractBillImportEditTest extends StandInTest {

    /** The app's form plug-in: imports and exports the project's entry rows, one row per material. */
    static class ProjectEntryImport extends AbstractBillImportEdit {
        /**
         * Declares material as the row key, so an imported row whose material matches an existing
         * row updates that row instead of adding a new one.
         */
        @Override
        protected void addUniqueColumn(List<String> uniqueColumnList) {
            uniqueColumnList.add("material");
        }
    }

    /**
     * Collects each cell's text in column order, so that header positions line up with the cell
     * indexes used when writing rows.
     */
    static List<String> cells(Row row) {
        List<String> texts = new ArrayList<>();
        row.forEach(cell -> texts.add(cell.toString()));
        return texts;
    }

    @Test
    void exportedEntryRowsComeBackUpdatedAndAdded() throws Exception {
        roundTrip();
    }

    @Test
    void rowsWithBlankKeyCellsAreAllImported() throws Exception {
        // The view starts with no entry rows, so the export gives only the header row.
        FormView view = new FormView("src_project");
        ProjectEntryImport plugin = new ProjectEntryImport();
        view.addPlugin(plugin);
        // The plug-in must register its listeners on the view before any click or upload reaches
        // it.
        plugin.registerListener(new java.util.EventObject(view));
        plugin.itemClick(new ItemClickEvent(view, "exportdata"));
        XSSFWorkbook workbook;
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache()
                .getInputStream(view.getOpenedUrls().get(0))) {
            workbook = new XSSFWorkbook(in);
        }
        Sheet sheet = workbook.getSheetAt(0);
        List<String> header = cells(sheet.getRow(0));
        for (int r = 1; r <= 2; r++) {
            Row row = sheet.createRow(r);
            for (int i = 0; i < header.size(); i++) {
                // Both rows leave every cell but note blank, including the material key. The
                // assertion below shows they are imported as two separate rows and are not merged
                // as duplicates of an empty key.
                row.createCell(i).setCellValue(header.get(i).contains("${note}") ? "n" + r : "");
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        workbook.write(out);
        plugin.upload(new UploadEvent(view, new Object[] {FileServiceFactory.getAttachmentFileService()
                .upload(new FileItem("e.xlsx", "/tmp/e.xlsx", new ByteArrayInputStream(out.toByteArray())))}, "importdata"));
        // The view's notices are passed as the failure message so that an import error shows up in
        // the test report.
        assertEquals(List.of("n1", "n2"), view.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getString("note")).collect(java.util.stream.Collectors.toList()), view.getNotices().toString());
    }

    /** Exports the project's entry rows, edits the file as a user would and imports it again. */
    public static void roundTrip() throws Exception {
        DynamicObject m1 = saved("bd_material", "number", "M1", "name", "Bolt");
        DynamicObject m2 = saved("bd_material", "number", "M2", "name", "Nut");
        FormView view = new FormView("src_project");
        ProjectEntryImport plugin = new ProjectEntryImport();
        view.addPlugin(plugin);
        plugin.registerListener(new java.util.EventObject(view));
        // The entry row is added to the data entity directly before export, so the export has one
        // row to write.
        DynamicObject row1 = view.getModel().getDataEntity().getDynamicObjectCollection("entryentity").addNew();
        row1.set("material", m1);
        row1.set("qty", new BigDecimal("2"));
        row1.set("note", "a");

        plugin.itemClick(new ItemClickEvent(view, "exportdata"));
        // The export is not returned as a value; the only way to reach the file is the URL it
        // opened on the view.
        String url = view.getOpenedUrls().get(0);
        XSSFWorkbook workbook;
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            workbook = new XSSFWorkbook(in);
        }
        Sheet sheet = workbook.getSheetAt(0);
        List<String> header = cells(sheet.getRow(0));
        int qty = -1;
        int note = -1;
        int material = -1;
        for (int i = 0; i < header.size(); i++) {
            // Each index records the column whose header contains that field's placeholder. If no
            // header matches, the index stays -1, which the next assertion catches.
            qty = header.get(i).contains("${qty}") ? i : qty;
            note = header.get(i).contains("${note}") ? i : note;
            material = header.get(i).contains("${material}") ? i : material;
        }
        assertTrue(qty >= 0 && material >= 0 && note >= 0, header.toString());
        Row data = sheet.getRow(1);
        // The exported material cell holds the material's name, Bolt, not its number M1.
        assertEquals("Bolt", data.getCell(material).toString());

        // Base data is exported by name but imported by number: the user types the numbers, edits
        // the quantity of the bolt and adds a row for the nut.
        data.getCell(material).setCellValue("M1");
        data.getCell(qty).setCellValue("5");
        Row added = sheet.createRow(2);
        for (int i = 0; i < header.size(); i++) {
            // The added row fills only the material, qty and note columns and leaves every other
            // cell as an empty string.
            added.createCell(i).setCellValue(i == material ? "M2" : i == qty ? "7" : i == note ? "new" : "");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        workbook.write(out);
        // The uploaded file's URL is what the upload event carries; the plug-in reads the workbook
        // back through that URL.
        String uploaded = FileServiceFactory.getAttachmentFileService()
                .upload(new FileItem("entries.xlsx", "/tmp/entries.xlsx", new ByteArrayInputStream(out.toByteArray())));

        plugin.upload(new UploadEvent(view, new Object[] {uploaded}, "importdata"));
        List<DynamicObject> rows = view.getModel().getEntryEntity("entryentity");
        // Two rows, not three: the first spreadsheet row matched the existing row by material M1
        // and updated it, while the M2 row was appended.
        assertEquals(2, rows.size(), view.getNotices().toString());
        // compareTo is used because a BigDecimal read back may differ in scale from the literal 5,
        // and equals would then fail.
        assertEquals(0, new BigDecimal("5").compareTo(rows.get(0).getBigDecimal("qty")));
        assertEquals(m2.getPkValue(), rows.get(1).getDynamicObject("material").getPkValue());
        assertEquals("new", rows.get(1).getString("note"));
    }
}
