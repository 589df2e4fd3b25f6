// Stand-in for the maker's scm common module: an Apache POI workbook with the export's file name, entity, entry and column keys.
package kd.scm.common.util.excel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelDataEntity {

    /** makeStyle kind for title cells. */
    private static final int STYLE_TITLE = 1;

    private final Workbook workbook;
    private String fileName;
    private String entityKey;
    private String entryKey;
    private List<String> columnKeyList = new ArrayList<>();
    private boolean addColumnKeyToHeader;

    public ExcelDataEntity() {
        this(new XSSFWorkbook());
    }

    public ExcelDataEntity(XSSFWorkbook workbook) {
        this.workbook = workbook;
    }

    public Workbook getWorkbook() {
        return workbook;
    }

    public void createSheet() {
        workbook.createSheet();
    }

    public void createRow(int sheet, int row) {
        workbook.getSheetAt(sheet).createRow(row);
    }

    public void setRowValue(int sheet, List<String> values, int row) {
        Row r = row(workbook.getSheetAt(sheet), row);
        for (int i = 0; i < values.size(); i++) {
            r.createCell(i).setCellValue(values.get(i));
        }
    }

    public void setStyle(int sheet, int row, int col, CellStyle style) {
        Row r = row(workbook.getSheetAt(sheet), row);
        Cell cell = r.getCell(col);
        (cell == null ? r.createCell(col) : cell).setCellStyle(style);
    }

    public void setStyle(int sheet, int row, int col, CellStyle style, int width) throws IOException {
        setStyle(sheet, row, col, style);
        workbook.getSheetAt(sheet).setColumnWidth(col, width);
    }

    /** A bordered cell style; STYLE_TITLE adds a bold font, centring and a grey fill. */
    public CellStyle makeStyle(int kind) {
        CellStyle style = workbook.createCellStyle();
        style.setBorderTop(BorderStyle.THIN);
        style.setBorderBottom(BorderStyle.THIN);
        style.setBorderLeft(BorderStyle.THIN);
        style.setBorderRight(BorderStyle.THIN);
        if (kind == STYLE_TITLE) {
            Font font = workbook.createFont();
            font.setBold(true);
            style.setFont(font);
            style.setAlignment(HorizontalAlignment.CENTER);
            style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
            style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        }
        return style;
    }

    private static Row row(Sheet sheet, int row) {
        Row r = sheet.getRow(row);
        return r == null ? sheet.createRow(row) : r;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public List<String> getColumnKeyList() {
        return columnKeyList;
    }

    public void setColumnKeyList(List<String> columnKeyList) {
        this.columnKeyList = columnKeyList;
    }

    public boolean isAddColumnKeyToHeader() {
        return addColumnKeyToHeader;
    }

    public void setAddColumnKeyToHeader(boolean addColumnKeyToHeader) {
        this.addColumnKeyToHeader = addColumnKeyToHeader;
    }
}
