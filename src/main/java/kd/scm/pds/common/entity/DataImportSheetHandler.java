/*
 * Collects every row of an imported Excel sheet as a column-to-text map each time the reader calls
 * handleRow. It then answers column questions from the title row: which field key each column
 * carries, whether the sheet is a template export, and a row's unique key built from the
 * configured unique columns. The start row index must be set before these queries, because the
 * title row is located from it.
 */
package kd.scm.pds.common.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.impt.SheetHandler;

/**
 * 引入 Excel 的行数据处理器：按行保存每个单元格的文本，并从标题行（"标题*${字段标识}"）解析列对应的字段标识。
 */
public class DataImportSheetHandler extends SheetHandler {

    private static final String KEY_PREFIX = "${";
    private static final String KEY_SUFFIX = "}";

    /**
     * Row index to (column index to cell text), in sheet order, title row included.
     */
    private final Map<Integer, Map<Integer, String>> rows = new LinkedHashMap<>(16);
    private int startImportRowIndex;
    /**
     * Never null, because the setter swaps null for an empty list. With no unique columns,
     * getColumnVal returns an empty string.
     */
    private List<String> uniqueColumnList = Collections.emptyList();

    @Override
    public void handleRow(ParsingRow row) {
        // The row data is copied, so later changes to the reader's row object do not alter the
        // stored rows. A repeated row number replaces the earlier entry.
        rows.put(row.getRowNum(), new LinkedHashMap<>(row.getData()));
    }

    public Map<Integer, Map<Integer, String>> getRows() {
        return rows;
    }

    public int getStartImportRowIndex() {
        return startImportRowIndex;
    }

    public void setStartImportRowIndex(int startImportRowIndex) {
        this.startImportRowIndex = startImportRowIndex;
    }

    public void setUniqueColumnList(List<String> uniqueColumnList) {
        this.uniqueColumnList = null == uniqueColumnList ? Collections.<String>emptyList() : uniqueColumnList;
    }

    /**
     * The title sits one row above the first data row; a start index of 0 or below puts it at
     * row 0. Read on each call, because the start index is set after the sheet is read.
     */
    private Map<Integer, String> getTitleRow() {
        int titleIndex = startImportRowIndex > 0 ? startImportRowIndex - 1 : 0;
        Map<Integer, String> titleRow = rows.get(titleIndex);
        return null == titleRow ? Collections.<Integer, String>emptyMap() : titleRow;
    }

    /**
     * 列对应的字段标识
     *
     * @param col 列下标
     * @return 标题 "名称*${name}" 中的 name；无标识时为空串
     */
    public String getColumnName(int col) {
        return parseColumnKey(getTitleRow().get(col));
    }

    /**
     * True when the title row carries at least one "${key}" column key, i.e. the file was
     * exported from the template.
     */
    public boolean isTemplate() {
        return !getImportColumnKeyList().isEmpty();
    }

    /**
     * 标题行中的字段标识，按列顺序
     */
    public List<String> getImportColumnKeyList() {
        List<String> keys = new ArrayList<>(16);
        for (String title : getTitleRow().values()) {
            String key = parseColumnKey(title);
            if (key.length() > 0) {
                keys.add(key);
            }
        }
        return keys;
    }

    /**
     * 行的唯一标识值：唯一标识列的文本以 '_' 连接，例如物料 "M01"、序号 "3" 得 "M01_3"
     *
     * @param row 行下标
     */
    public String getColumnVal(int row) {
        Map<Integer, String> rowData = rows.get(row);
        StringBuilder valSb = new StringBuilder();
        boolean isFirst = true;
        for (String uniqueColumn : uniqueColumnList) {
            // A missing column, a missing row or a blank cell contributes the literal text "null",
            // so two rows that both lack the material still share a key such as "null_3".
            String val = "null";
            // The title row is scanned again for every unique column on every call.
            Integer col = getColumnIndex(uniqueColumn);
            if (null != col && null != rowData && StringUtils.isNotBlank(rowData.get(col))) {
                val = rowData.get(col);
            }
            if (!isFirst) {
                valSb.append('_');
            }
            valSb.append(val);
            isFirst = false;
        }
        return valSb.toString();
    }

    private Integer getColumnIndex(String columnKey) {
        // If two columns carry the same key, the first one in title order wins.
        for (Map.Entry<Integer, String> title : getTitleRow().entrySet()) {
            if (columnKey.equals(parseColumnKey(title.getValue()))) {
                return title.getKey();
            }
        }
        return null;
    }

    private static String parseColumnKey(String title) {
        if (null == title) {
            return "";
        }
        // lastIndexOf picks the final "${", so a title such as "A${x}*${code}" yields "code". A
        // title that does not end in "}" yields the empty string.
        int start = title.lastIndexOf(KEY_PREFIX);
        if (start < 0 || !title.endsWith(KEY_SUFFIX)) {
            return "";
        }
        // Whitespace inside the braces is trimmed: "Qty*${ qty }" gives "qty".
        return title.substring(start + KEY_PREFIX.length(), title.length() - KEY_SUFFIX.length()).trim();
    }
}
