/*
 * Supplies the rows of a custom mobile table (entry type "3") from the page cache instead of from
 * a data query. getData hands the platform an empty collection. handleData loads this entry's rows
 * with PdsMobCustomTableCache.loadRows and builds one MobTableRowData per row from the column
 * template. It fills each cell through buildRowData, resolveColValue and assignCell. An instance
 * holds only the view and entry key it was built with, so it serves that one entry.
 */
package kd.scm.pds.common.mob;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.mcontrol.mobtable.MobTablePackageDataHandler;
import kd.bos.form.mcontrol.mobtable.MobTableRowBuilder;
import kd.bos.form.mcontrol.mobtable.MobTableRowData;
import kd.bos.form.mcontrol.mobtable.events.MobTableHandleResult;
import kd.bos.form.mcontrol.mobtable.events.MobTablePackageDataHandlerArgs;
import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;
import kd.sdk.annotation.SdkPublic;

/**
 * 自定义移动端表格（entryType="3"）的行数据处理器。
 *
 * <ol>
 *     <li>{@link #getData(MobTablePackageDataHandlerArgs)}：仅回传空集合占位。</li>
 *     <li>{@link #handleData(MobTablePackageDataHandlerArgs)}：从 {@link PdsMobCustomTableCache#loadRows} 取回行，
 *     按列装配为 {@link MobTableRowData} 列表返回。</li>
 * </ol>
 */
@SdkPublic
public class PdsMobCustomTablePackageHandler extends MobTablePackageDataHandler {

    private static final long serialVersionUID = 1L;

    /**
     * Used only to reach the page cache in handleData.
     */
    private final IFormView view;

    private final String entryKey;

    public PdsMobCustomTablePackageHandler(IFormView view, String entryKey) {
        this.view = view;
        this.entryKey = entryKey;
    }

    /**
     * 占位实现：回传并返回空集合，真正的行数据由 {@link #handleData(MobTablePackageDataHandlerArgs)} 提供。
     */
    @Override
    public DynamicObjectCollection getData(MobTablePackageDataHandlerArgs args) {
        DynamicObjectCollection empty = new DynamicObjectCollection();
        if (args != null) {
            args.setPageData(empty);
        }
        return empty;
    }

    /**
     * 把缓存行集合装配成 {@link MobTableRowData} 列表，通过 {@link MobTableHandleResult#setMobTableRowDataList(List)} 回填；
     * {@code rowCount} 同步设为行数。
     */
    @Override
    public MobTableHandleResult handleData(MobTablePackageDataHandlerArgs args) {
        MobTableHandleResult result = new MobTableHandleResult();
        // The count starts at 0, so every early return reports an empty table.
        result.setRowCount(0);
        if (args == null) {
            return result;
        }
        List<MobTableColumn> mobCols = args.getMobTableColumns();
        // loadRows returns an empty list rather than null when nothing is cached or the JSON
        // cannot be read.
        List<Map<String, Object>> rows = PdsMobCustomTableCache.loadRows(view, entryKey);
        // Missing columns or rows return the empty result; nothing is built from the template.
        if (mobCols == null || mobCols.isEmpty() || rows == null || rows.isEmpty()) {
            return result;
        }
        // 列名带条目后缀而缓存行不带时，按去后缀的列名兜底取值
        String entrySuffix = PdsMobEntryWriteSupport.deriveEntrySuffix(entryKey);
        List<MobTableRowData> rowDataList = new ArrayList<>(rows.size());
        // The row index i is passed to the template, so built rows keep the order in which they
        // were cached.
        for (int i = 0; i < rows.size(); i++) {
            MobTableRowData rowData = buildRowData(i, rows.get(i), mobCols, entrySuffix);
            rowDataList.add(rowData);
        }

        result.setMobTableRowDataList(rowDataList);
        result.setRowCount(rowDataList.size());
        return result;
    }

    /**
     * 为单行装配 {@link MobTableRowData}：先用模板占位，再用缓存行的值按列覆盖。
     */
    private static MobTableRowData buildRowData(int rowIndex, Map<String, Object> row, List<MobTableColumn> mobCols, String entrySuffix) {
        // The template comes first, so any column that gets no cached value keeps its template
        // default.
        MobTableRowData rowData = MobTableRowBuilder.buildTemplateRowData(rowIndex, mobCols);
        if (row == null) {
            return rowData;
        }
        for (int colIdx = 0; colIdx < mobCols.size(); colIdx++) {
            MobTableColumn c = mobCols.get(colIdx);
            if (c == null) {
                continue;
            }
            String colKey = PdsMobEntryWriteSupport.safeMobColumnKey(c);
            // A column with no usable key is skipped and keeps its template value.
            if (colKey == null || colKey.isEmpty()) {
                continue;
            }
            Object v = resolveColValue(row, colKey, entrySuffix);
            assignCell(rowData, colKey, colIdx, v);
        }
        return rowData;
    }

    /**
     * 先按列名取值；取不到且列名以 {@code entrySuffix} 结尾时，按去掉后缀的列名再取。
     *
     * @param row         缓存行
     * @param colKey      列名
     * @param entrySuffix 条目后缀；为空时不做兜底
     */
    private static Object resolveColValue(Map<String, Object> row, String colKey, String entrySuffix) {
        // A stored null is treated like a missing key, so the suffix fallback is still tried.
        Object v = row.get(colKey);
        if (v != null) {
            return v;
        }
        // Example: with colKey "qty_x" and suffix "_x", a miss on "qty_x" falls back to
        // row.get("qty"). A key that does not end with the suffix has no fallback.
        if (entrySuffix != null && !entrySuffix.isEmpty() && colKey.endsWith(entrySuffix)) {
            return row.get(colKey.substring(0, colKey.length() - entrySuffix.length()));
        }
        return null;
    }

    /**
     * 首选按列名写入；失败时降级按下标写入。
     */
    private static void assignCell(MobTableRowData rowData, String colKey, int colIdx, Object v) {
        try {
            // A write by key that succeeds returns at once; the index path below runs only after
            // it throws.
            rowData.setValue(colKey, v);
            return;
        } catch (RuntimeException ignore) {
            // 列名寻址失败，按下标兜底
        }
        try {
            // colIdx is the column's position in the same mobCols list the template was built
            // from. If this write also throws, the cell keeps its template value.
            rowData.setValue(colIdx, v);
        } catch (RuntimeException ignore) {
            // 下标兜底仍失败：跳过本列
        }
    }
}
