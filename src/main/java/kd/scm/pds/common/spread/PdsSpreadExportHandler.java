/*
 * Builds an .xlsx workbook from matrix report rows and opens it as a temporary download. process
 * resolves the display config, the data rows and a title, then calls buildExcel. buildExcel runs
 * parseLayout once over the rows to collect ordered row, group and detail keys plus two lookup
 * indexes. It then runs header filling, data filling, merging, dropdown validation and column
 * sizing in that order, and every step reads the shared ExcelLayout for its column arithmetic.
 * resolveConfig, resolveDataList, resolveTitle and setCellValue are protected, so subclasses can
 * override them.
 */
package kd.scm.pds.common.spread;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Spread报表导出处理器（Excel导出）
 *
 * <p><b>职责</b>：将Spread矩阵数据导出为Excel文件。</p>
 *
 * <p><b>特性</b>：</p>
 * <ul>
 *   <li>支持2层表头（列组+动态列/额外列）</li>
 *   <li>字段值经转换后导出，并为有映射的列添加数据验证</li>
 * </ul>
 *
 * @see PdsSpreadDisplayConverter 显示值转换工具
 * @see PdsSpreadHelper 共用工具类
 */
public class PdsSpreadExportHandler implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    /**
     * Used only to record the exception when building or caching the export fails.
     */
    private static final Log log = LogFactory.getLog(PdsSpreadExportHandler.class);

    /** 索引键拼接分隔符 */
    private static final String SEP = "|";

    /**
     * POI column widths are in 1/256 of a character width, so 2500 is roughly ten characters.
     */
    private static final int MIN_COL_WIDTH = 2500;

    /**
     * 临时文件缓存时间（秒）
     */
    private static final int TEMP_FILE_CACHE_SECONDS = 30 * 60;

    /**
     * 表头字体大小（pt）
     */
    private static final short HEADER_FONT_SIZE = 11;

    /**
     * When the config, the rows or the list contents are absent, the user gets a tip and no file;
     * otherwise any exception from building or caching is logged and replaced by a generic failure
     * tip.
     */
    @Override
    public void process(ExtPluginContext context) {
        // 1. 获取矩阵配置和数据
        PdsSpreadMatrixConfig config = resolveConfig(context);
        List<Map<String, Object>> dataList = resolveDataList(context);

        // A null config here also covers a missing full config, because resolveConfig returns null
        // in that case.
        if (config == null || dataList == null || dataList.isEmpty()) {
            context.getView().showTipNotification(ResManager.loadKDString(
                    "暂无数据可导出。", "PdsSpreadExportHandler_0", "scm-pds-common"));
            return;
        }

        // Everything from building the workbook to opening the URL sits in one try block, so a
        // failure at any step leaves the user with only the failure tip.
        try {
            // 2. 生成Excel
            String title = resolveTitle(context);
            PdsSpreadFullConfig fullConfig = PdsSpreadHelper.getFullConfig(context);
            byte[] excelBytes = buildExcel(config, dataList, title, fullConfig);

            // 3. 返回文件（保存到临时文件缓存并打开下载地址）
            String fileName = title + "_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".xlsx";
            // The file name is the title, an underscore, today's date as yyyyMMdd and .xlsx; the
            // bytes are cached for 30 × 60 = 1800 seconds under that name.
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(fileName, new ByteArrayInputStream(excelBytes), TEMP_FILE_CACHE_SECONDS);
            // Opening the returned URL in the current view starts the browser download.
            context.getView().openUrl(url);
        } catch (Exception e) {
            log.error("Spread export failed", e);
            context.getView().showTipNotification(ResManager.loadKDString(
                    "导出失败，请联系管理员。", "PdsSpreadExportHandler_1", "scm-pds-common"));
        }
    }

    /**
     * 获取报表配置（统一从fullConfig获取displayConfig）
     */
    protected PdsSpreadMatrixConfig resolveConfig(ExtPluginContext context) {
        // A missing full config and a full config without a display config both yield null, which
        // process treats as having nothing to export.
        PdsSpreadFullConfig fullConfig = PdsSpreadHelper.getFullConfig(context);
        if (fullConfig != null && fullConfig.getDisplayConfig() != null) {
            return fullConfig.getDisplayConfig();
        }
        return null;
    }

    /**
     * 获取数据列表（默认从Context读取，子类可覆盖）
     */
    protected List<Map<String, Object>> resolveDataList(ExtPluginContext context) {
        // Default source of rows; an override can supply rows prepared another way without
        // changing the layout logic.
        return PdsSpreadHelper.getDataList(context);
    }


    /**
     * 构建Excel文件字节数组
     *
     * @param config   报表配置
     * @param dataList 数据列表
     * @param title    工作表标题
     * @param fullConfig 完整报表配置（用于字段值转换和数据验证）
     * @return Excel文件字节数组
     */
    protected byte[] buildExcel(PdsSpreadMatrixConfig config, List<Map<String, Object>> dataList,
                                String title, PdsSpreadFullConfig fullConfig) throws Exception {
        // The layout is computed first because header, data, merge, validation and sizing steps
        // all derive their column positions from it.
        ExcelLayout layout = parseLayout(config, dataList);
        // The lookup maps field keys to FieldMapping entries; the same map drives value conversion
        // in fillDataRows and dropdown validation later.
        Map<String, PdsSpreadFullConfig.FieldMapping> aliasMappingLookup =
                PdsSpreadIOValueConverter.buildAliasMappingLookup(fullConfig);

        // try-with-resources closes the workbook after its bytes have been written to memory.
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            XSSFSheet sheet = workbook.createSheet(title);
            // Both styles are created once and shared by every cell instead of being created per
            // cell.
            XSSFCellStyle hdrStyle = createHeaderStyle(workbook);
            XSSFCellStyle dataStyle = createDataStyle(workbook);

            fillHeaderRows(sheet, hdrStyle, config, layout);
            fillDataRows(sheet, dataStyle, config, layout, aliasMappingLookup);
            // Merging runs after the header cells exist, so each merged region's first cell
            // already holds its label.
            applyMerges(sheet, layout);
            applyDropdownValidation(sheet, config, layout, aliasMappingLookup);
            // Sizing runs last so widths reflect the final text of headers and data.
            autoSizeColumns(sheet, layout.totalCols);
            // 写入字节数组
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            workbook.write(baos);
            return baos.toByteArray();
        }
    }

    // ==================== 内部数据结构 ====================

    /**
     * Excel布局解析结果（内部结构）
     */
    private static class ExcelLayout {
        LinkedHashMap<String, String[]> rowMap;                    // 行组合键 → 行维度值数组
        LinkedHashMap<String, String> groupMap;                    // 分组键 → 分组显示标题
        LinkedHashMap<String, String> detailMap;                   // 动态列键 → 动态列显示标题
        /**
         * put overwrites, so when two rows share group, row and detail keys, the later row wins.
         */
        Map<String, Map<String, Object>> dataIndex;                // groupKey|rowKey|detailKey → 数据行
        /**
         * This ignores the detail key, so for each group and row combination it holds the last row
         * seen, whatever its detail value.
         */
        Map<String, Map<String, Object>> groupIndex;               // groupKey|rowKey → 数据行（用于额外列）
        List<String> rowKeys;                                      // 行组合键有序列表
        List<String> groupKeys;                                    // 分组键有序列表
        List<String> detailKeys;                                   // 动态列键有序列表
        int fixedColCount;                                         // 固定列数（= 行维度字段数）
        int colsPerGroup;                                          // 每组列数（= 动态列数 + 额外列数）
        int totalCols;                                             // Excel总列数
        boolean hasSubHeader;                                      // 是否需要二级表头
        int headerRows;                                            // 表头总行数（1或2）
        /**
         * Always equal to headerRows, so data starts at sheet row 1 or 2 (0-based).
         */
        int dataRowStart;                                          // 数据起始行
    }

    // ==================== 解析布局数据 ====================

    /**
     * 解析矩阵布局并建立索引（仅遍历一次dataList）
     */
    private ExcelLayout parseLayout(PdsSpreadMatrixConfig config, List<Map<String, Object>> dataList) {
        List<PdsSpreadMatrixConfig.RowFieldConfig> rowFieldsCfg = config.getRowFields();
        PdsSpreadMatrixConfig.ColGroupConfig colGroupCfg = config.getColGroup();
        PdsSpreadMatrixConfig.ColDetailConfig colDetailCfg = config.getColDetail();
        List<PdsSpreadMatrixConfig.ExtraColConfig> extraColsCfg = config.getExtraCols();

        LinkedHashMap<String, String[]> rowMap = new LinkedHashMap<String, String[]>();
        LinkedHashMap<String, String> groupMap = new LinkedHashMap<String, String>();
        LinkedHashMap<String, String> detailMap = new LinkedHashMap<String, String>();

        // The capacity is at least 16 so a small list does not create undersized maps.
        int capacity = Math.max(dataList.size(), 16);
        Map<String, Map<String, Object>> dataIndex = new HashMap<String, Map<String, Object>>(capacity);
        Map<String, Map<String, Object>> groupIndex = new HashMap<String, Map<String, Object>>(capacity);

        // A single pass fills the three ordered key maps and both indexes.
        for (Map<String, Object> row : dataList) {
            // 行维度组合键
            String[] rowValues = new String[rowFieldsCfg.size()];
            // rowValues is handed to buildRowKey to be filled with the row dimension values for
            // this row.
            String rowKey = PdsSpreadHelper.buildRowKey(row, rowFieldsCfg, rowValues);
            // putIfAbsent keeps the values array from the first row with this key, and
            // LinkedHashMap keeps first-seen order, so sheet rows follow the order of first
            // appearance in dataList.
            rowMap.putIfAbsent(rowKey, rowValues);

            // 分组维度
            String gKey = PdsSpreadHelper.buildGroupKey(row, colGroupCfg);
            // When there is no group config but there are dynamic or extra columns, all rows share
            // a single group with an empty title, so those columns are still written.
            if (colGroupCfg != null) {
                // The group title comes from the first row seen for that group.
                groupMap.putIfAbsent(gKey, PdsSpreadHelper.strVal(row.get(colGroupCfg.getFieldKey())));
            } else if (colDetailCfg != null || (extraColsCfg != null && !extraColsCfg.isEmpty())) {
                groupMap.putIfAbsent(gKey, "");
            }

            // 动态列维度
            String dKey = PdsSpreadHelper.buildDetailKey(row, colDetailCfg);
            // An empty detail key adds no dynamic column, but the key is still part of the
            // dataIndex key built below.
            if (!dKey.isEmpty()) {
                // The null check keeps the lookup from dereferencing a missing detail config.
                detailMap.putIfAbsent(dKey, PdsSpreadHelper.strVal(
                        row.get(colDetailCfg != null ? colDetailCfg.getFieldKey() : null)));
            }

            // 键值索引
            dataIndex.put(gKey + SEP + rowKey + SEP + dKey, row);
            // Extra columns and the single value column read from this index, so they show the
            // last row's values for that group and row.
            groupIndex.put(gKey + SEP + rowKey, row);
        }

        // 构建有序键列表
        List<String> rowKeys = new ArrayList<String>(rowMap.keySet());
        List<String> groupKeys = new ArrayList<String>(groupMap.keySet());
        List<String> detailKeys = new ArrayList<String>(detailMap.keySet());

        // Each row field becomes one fixed column at the left.
        int fixedColCount = rowFieldsCfg.size();
        // 动态列和额外列都产生子表头，统一计算每组列数
        int detailCount = detailKeys.size();
        int extraCount = extraColsCfg != null ? extraColsCfg.size() : 0;
        // The minimum of 1 gives a group with no detail or extra columns one value column; for
        // example, 3 detail keys and 2 extras give 5 columns per group.
        int colsPerGroup = Math.max(detailCount + extraCount, 1);
        // With no groups the count is still 1, so totalCols reserves one group span.
        int groupCount = Math.max(groupKeys.size(), 1);
        // Example: 2 row fields, 4 groups and 5 columns per group give 2 + 4 × 5 = 22 columns.
        int totailCols = fixedColCount + groupCount * colsPerGroup;
        // 有动态列或额外列都需要二级表头
        boolean hasSubHeader = (colDetailCfg != null && !detailKeys.isEmpty())
                || (extraColsCfg != null && !extraColsCfg.isEmpty());
        // A second header row is needed only when detail titles or extra column titles must appear
        // beneath the group titles.
        int headerRows = hasSubHeader ? 2 : 1;

        ExcelLayout layout = new ExcelLayout();
        layout.rowMap = rowMap;
        layout.groupMap = groupMap;
        layout.detailMap = detailMap;
        layout.dataIndex = dataIndex;
        layout.groupIndex = groupIndex;
        layout.rowKeys = rowKeys;
        layout.groupKeys = groupKeys;
        layout.detailKeys = detailKeys;
        layout.fixedColCount = fixedColCount;
        layout.colsPerGroup = colsPerGroup;
        layout.totalCols = totailCols;
        layout.hasSubHeader = hasSubHeader;
        layout.headerRows = headerRows;
        // Data starts right after the header rows.
        layout.dataRowStart = headerRows;
        return layout;
    }

    // ==================== 填充表头 ====================

    /**
     * 填充表头行（第0行固定列和列组标题，第1行动态列和额外列标题）
     */
    private void fillHeaderRows(XSSFSheet sheet, XSSFCellStyle hdrStyle,
                                PdsSpreadMatrixConfig config, ExcelLayout layout) {
        List<PdsSpreadMatrixConfig.RowFieldConfig> rowFieldsCfg = config.getRowFields();
        List<PdsSpreadMatrixConfig.ExtraColConfig> extraColsCfg = config.getExtraCols();

        // 第0行（固定列标题和列组标题）
        XSSFRow row = sheet.createRow(0);
        // Row field labels go in columns 0 to n-1 of the first header row.
        for (int i = 0; i < rowFieldsCfg.size(); i++) {
            createStyledCell(row, i, rowFieldsCfg.get(i).getHeaderLabel(), hdrStyle);
        }

        for (int gi = 0; gi < layout.groupKeys.size(); gi++) {
            // Example: with 2 fixed columns and 5 columns per group, group index 1 starts at
            // column 2 + 1 × 5 = 7.
            int startCol = layout.fixedColCount + gi * layout.colsPerGroup;
            createStyledCell(row, startCol, layout.groupMap.get(layout.groupKeys.get(gi)), hdrStyle);
            // The remaining cells of the group span get the header style without a value, so the
            // borders and fill cover the whole merged title.
            for (int c = startCol + 1; c < startCol + layout.colsPerGroup; c++) {
                row.createCell(c).setCellStyle(hdrStyle);
            }
        }

        // With a one-row header, nothing more is written here, and applyMerges skips the vertical
        // merges too.
        if (!layout.hasSubHeader) {
            return;
        }

        // 第1行（动态列标题和额外列标题）
        XSSFRow row1 = sheet.createRow(1);
        // Empty styled cells under the fixed labels are later merged vertically with row 0.
        for (int i = 0; i < layout.fixedColCount; i++) {
            row1.createCell(i).setCellStyle(hdrStyle);
        }

        for (int gi = 0; gi < layout.groupKeys.size(); gi++) {
            int startCol = layout.fixedColCount + gi * layout.colsPerGroup;
            // The same detail titles repeat, in the same order, under every group.
            for (int di = 0; di < layout.detailKeys.size(); di++) {
                createStyledCell(row1, startCol + di, layout.detailMap.get(layout.detailKeys.get(di)), hdrStyle);
            }
            if (extraColsCfg != null) {
                for (int ei = 0; ei < extraColsCfg.size(); ei++) {
                    // Extra column titles follow the detail columns inside each group span.
                    createStyledCell(row1, startCol + layout.detailKeys.size() + ei,
                            extraColsCfg.get(ei).getHeaderLabel(), hdrStyle);
                }
            }
        }
    }

    // ==================== 填充数据行 ====================

    /**
     * 填充数据行（各字段值按字段映射转换后写入）
     */
    private void fillDataRows(XSSFSheet sheet, XSSFCellStyle dataStyle,
                              PdsSpreadMatrixConfig config, ExcelLayout layout,
                              Map<String, PdsSpreadFullConfig.FieldMapping> aliasMappingLookup) {
        List<PdsSpreadMatrixConfig.RowFieldConfig> rowFieldsCfg = config.getRowFields();
        List<PdsSpreadMatrixConfig.ExtraColConfig> extraColsCfg = config.getExtraCols();
        // This single value field feeds both the detail columns and the lone value column.
        String valueKey = config.getValueKey();

        // 获取数值字段的映射
        PdsSpreadFullConfig.FieldMapping valueFm = aliasMappingLookup.get(valueKey);

        for (int ri = 0; ri < layout.rowKeys.size(); ri++) {
            String rKey = layout.rowKeys.get(ri);
            String[] rowValues = layout.rowMap.get(rKey);
            // Example: with a two-row header, the first row key goes to sheet row 2.
            XSSFRow row = sheet.createRow(layout.dataRowStart + ri);

            // 固定列：行维度字段值
            for (int fi = 0; fi < layout.fixedColCount; fi++) {
                // These are the row dimension values captured from the first data row with this
                // row key.
                String rawValue = rowValues[fi];
                
                // 获取字段映射用于值转换
                PdsSpreadFullConfig.FieldMapping rowFm = fi < rowFieldsCfg.size() ?
                        aliasMappingLookup.get(rowFieldsCfg.get(fi).getFieldKey()) :
                        null;
                
                // Each fixed column is converted with its own field's mapping; the mapping may be
                // null when the field has no entry in the lookup.
                Object converted = PdsSpreadIOValueConverter.convertForExport(rawValue, rowFm);
                createStyledCell(row, fi, converted, dataStyle);
            }

            // 数据列：遍历每个分组 × 每个动态列 + 额外列
            for (int gi = 0; gi < layout.groupKeys.size(); gi++) {
                String gKey = layout.groupKeys.get(gi);
                // This is the same start column formula fillHeaderRows uses, so data lines up
                // under its group title.
                int startCol = layout.fixedColCount + gi * layout.colsPerGroup;

                // 无动态列和额外列时，数值写入分组的唯一列
                if (layout.detailKeys.isEmpty() && (extraColsCfg == null || extraColsCfg.isEmpty())) {
                    // With neither detail nor extra columns, the group's single column takes the
                    // value from groupIndex, meaning the last row seen for this group and row.
                    Map<String, Object> groupRow = layout.groupIndex.get(gKey + SEP + rKey);
                    Object rawValue = groupRow != null ? groupRow.get(valueKey) : null;
                    createStyledCell(row, startCol,
                            PdsSpreadIOValueConverter.convertForExport(rawValue, valueFm), dataStyle);
                }

                // 动态列数值
                for (int di = 0; di < layout.detailKeys.size(); di++) {
                    String dKey = layout.detailKeys.get(di);
                    // The key must be built exactly as in parseLayout; a missing combination gives
                    // null, so the converted value is written for an absent row.
                    Map<String, Object> dataRow = layout.dataIndex.get(gKey + SEP + rKey + SEP + dKey);
                    Object rawValue = dataRow != null ? dataRow.get(valueKey) : null;
                    Object converted = PdsSpreadIOValueConverter.convertForExport(rawValue, valueFm);
                    createStyledCell(row, startCol + di, converted, dataStyle);
                }

                // 额外字段值（从groupIndex获取）
                if (extraColsCfg != null) {
                    // Extra columns read from the group-level row, not from a detail-specific row.
                    Map<String, Object> groupRow = layout.groupIndex.get(gKey + SEP + rKey);
                    for (int ei = 0; ei < extraColsCfg.size(); ei++) {
                        String ecFieldKey = extraColsCfg.get(ei).getFieldKey();
                        Object rawValue = groupRow != null ? groupRow.get(ecFieldKey) : null;
                        
                        // 获取字段映射用于值转换
                        PdsSpreadFullConfig.FieldMapping ecFm = aliasMappingLookup.get(ecFieldKey);
                        Object converted = PdsSpreadIOValueConverter.convertForExport(rawValue, ecFm);
                        // Extra columns sit after all detail columns in the group span, matching
                        // the header positions.
                        createStyledCell(row, startCol + layout.detailKeys.size() + ei, converted, dataStyle);
                    }
                }
            }
        }
    }

    // ==================== 应用合并 ====================

    /**
     * 应用单元格合并
     */
    private void applyMerges(XSSFSheet sheet, ExcelLayout layout) {
        // 固定列跨两行合并（需要子表头时）
        if (layout.hasSubHeader) {
            // Each fixed column is merged from row 0 through row headerRows - 1, which is rows 0
            // and 1 here.
            for (int i = 0; i < layout.fixedColCount; i++) {
                sheet.addMergedRegion(new CellRangeAddress(0, layout.headerRows - 1, i, i));
            }
        }

        // 列组跨多列合并（每组列数>1时）
        if (layout.colsPerGroup > 1) {
            // Only spans wider than one column are merged, because a one-cell region is not a
            // valid merge in POI.
            for (int gi = 0; gi < layout.groupKeys.size(); gi++) {
                int startCol = layout.fixedColCount + gi * layout.colsPerGroup;
                sheet.addMergedRegion(new CellRangeAddress(0, 0, startCol, startCol + layout.colsPerGroup - 1));
            }
        }
    }

    // ==================== 工具方法 ====================

    /**
     * 创建带样式的单元格
     */
    private void createStyledCell(Row row, int colIndex, Object value, XSSFCellStyle style) {
        // Each call creates a new cell at the index, writes the value through the overridable
        // setCellValue, then applies the shared style.
        Cell cell = row.createCell(colIndex);
        setCellValue(cell, value);
        cell.setCellStyle(style);
    }

    /**
     * 自动调整列宽（最小宽度保障）
     */
    private void autoSizeColumns(XSSFSheet sheet, int totalCols) {
        // Each column is auto-sized from its content, then raised to the minimum; for example, a
        // computed 1800 becomes 2500.
        for (int c = 0; c < totalCols; c++) {
            sheet.autoSizeColumn(c);
            if (sheet.getColumnWidth(c) < MIN_COL_WIDTH) {
                sheet.setColumnWidth(c, MIN_COL_WIDTH);
            }
        }
    }

    /**
     * Header cells use bold 11 pt text, centered both ways, a solid fill given as three RGB bytes,
     * and thin borders.
     */
    private XSSFCellStyle createHeaderStyle(XSSFWorkbook workbook) {
        XSSFCellStyle style = workbook.createCellStyle();
        XSSFFont font = workbook.createFont();
        font.setBold(true);
        font.setFontHeightInPoints(HEADER_FONT_SIZE);
        style.setFont(font);
        style.setAlignment(HorizontalAlignment.CENTER);
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        style.setFillForegroundColor(new XSSFColor(new byte[] {
                (byte) 0xDC, (byte) 0xE6, (byte) 0xF1}, null));
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        applyThinBorders(style);
        return style;
    }

    /**
     * Data cells get vertical centering and thin borders only, with no number format, so numbers
     * use the default cell format.
     */
    private XSSFCellStyle createDataStyle(XSSFWorkbook workbook) {
        XSSFCellStyle style = workbook.createCellStyle();
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        applyThinBorders(style);
        return style;
    }

    /**
     * 应用细边框（上下左右）
     */
    private void applyThinBorders(XSSFCellStyle style) {
        style.setBorderTop(BorderStyle.THIN);
        style.setBorderBottom(BorderStyle.THIN);
        style.setBorderLeft(BorderStyle.THIN);
        style.setBorderRight(BorderStyle.THIN);
    }

    /**
     * 设置单元格值（按类型分发）
     */
    protected void setCellValue(Cell cell, Object value) {
        // Null becomes an empty string, so cells for missing data still exist and carry borders.
        if (value == null) {
            cell.setCellValue("");
        } else if (value instanceof Date) {
            // Dates are written as formatted text rather than Excel date values.
            cell.setCellValue(PdsSpreadDisplayConverter.formatDate(value));
        } else if (value instanceof BigDecimal) {
            // BigDecimal and other Number values are stored as doubles, so Excel holds them as
            // numeric cells.
            cell.setCellValue(((BigDecimal) value).doubleValue());
        } else if (value instanceof Number) {
            cell.setCellValue(((Number) value).doubleValue());
        } else {
            // Any other type is written as the text its toString returns.
            cell.setCellValue(value.toString());
        }
    }

    /**
     * 应用数据验证（下拉选项）
     */
    private void applyDropdownValidation(XSSFSheet sheet, PdsSpreadMatrixConfig config,
                                         ExcelLayout layout,
                                         Map<String, PdsSpreadFullConfig.FieldMapping> aliasMappingLookup) {
        // Without mappings or data rows there is no cell range to validate.
        if (aliasMappingLookup == null || aliasMappingLookup.isEmpty() || layout.rowKeys.isEmpty()) {
            return;
        }
        
        int dataStartRow = layout.dataRowStart;
        // Example: with a two-row header and 10 row keys, validation covers sheet rows 2 through
        // 11.
        int dataEndRow = layout.dataRowStart + layout.rowKeys.size() - 1;
        
        List<PdsSpreadMatrixConfig.RowFieldConfig> rowFieldsCfg = config.getRowFields();
        List<PdsSpreadMatrixConfig.ExtraColConfig> extraColsCfg = config.getExtraCols();

        String valueKey = config.getValueKey();
        
        // 1. 为行维度字段应用下拉验证
        for (int fi = 0; fi < rowFieldsCfg.size() && fi < layout.fixedColCount; fi++) {
            // The mapping may be null; it is passed on unchanged to applyDataValidation.
            PdsSpreadFullConfig.FieldMapping fm = aliasMappingLookup.get(rowFieldsCfg.get(fi).getFieldKey());
            PdsSpreadIOValueConverter.applyDataValidation(sheet, fi, dataStartRow, dataEndRow, fm);
        }
        
        // 2. 为数值字段应用下拉验证
        PdsSpreadFullConfig.FieldMapping valueFm = aliasMappingLookup.get(valueKey);
        // Value validation is applied only to detail columns, so when there are no detail keys,
        // the single value column gets none.
        if (valueFm != null) {
            for (int gi = 0; gi < layout.groupKeys.size(); gi++) {
                int startCol = layout.fixedColCount + gi * layout.colsPerGroup;
                
                for (int di = 0; di < layout.detailKeys.size(); di++) {
                    PdsSpreadIOValueConverter.applyDataValidation(sheet, startCol + di, dataStartRow, dataEndRow, valueFm);
                }
            }
        }
        
        // 3. 为额外字段应用下拉验证
        if (extraColsCfg != null) {
            for (int gi = 0; gi < layout.groupKeys.size(); gi++) {
                int startCol = layout.fixedColCount + gi * layout.colsPerGroup;
                
                for (int ei = 0; ei < extraColsCfg.size(); ei++) {
                    PdsSpreadFullConfig.FieldMapping ecFm = aliasMappingLookup.get(extraColsCfg.get(ei).getFieldKey());
                    // Each extra column is validated in every group span at the same offset used
                    // when writing its data.
                    PdsSpreadIOValueConverter.applyDataValidation(sheet, startCol + layout.detailKeys.size() + ei,
                            dataStartRow, dataEndRow, ecFm);
                }
            }
        }
    }

    /**
     * 获取导出标题
     */
    protected String resolveTitle(ExtPluginContext context) {
        // The configured title is used when it is present and not empty; otherwise a localized
        // default is returned.
        PdsSpreadFullConfig fullConfig = PdsSpreadHelper.getFullConfig(context);
        if (fullConfig != null && fullConfig.getTitle() != null && !fullConfig.getTitle().isEmpty()) {
            return fullConfig.getTitle();
        }
        return ResManager.loadKDString("Spread报表", "PdsSpreadExportHandler_2", "scm-pds-common");
    }
}
