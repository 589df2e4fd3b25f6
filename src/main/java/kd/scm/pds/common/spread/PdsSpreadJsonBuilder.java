/*
 * Builds single-sheet SpreadJS workbook JSON by hand from flat cell maps and span maps. It also
 * converts that text to and from a "base64"-prefixed Base64 form of its gzip bytes. buildSheetJson
 * writes fixed sheet protection settings, then the spans, then a dataTable grouped by row, handing
 * each cell's value, style and drop-down type to helpers that share appendJsonValue for escaping.
 * encodeForSpread and decodeFromSpread wrap the gzip helpers and round-trip any non-null string.
 * All members are static, and the private constructor keeps the class from being instantiated.
 */
package kd.scm.pds.common.spread;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * SpreadJS JSON 构建器与编解码（内部实现）。
 *
 * <p>生成符合 SpreadJS 14.2.6 格式的工作簿 JSON，
 * 支持 Base64-Gzip 编解码。</p>
 */
public final class PdsSpreadJsonBuilder {

    /**
     * Written as the workbook's "version" property.
     */
    static final String SPREADJS_VERSION = "14.2.6";
    /** SpreadJS ComboBoxCellType TypeName 枚举值（SpreadCellTypes.TypeName 中 ComboBoxCellType=5） */
    private static final String SPREADJS_COMBOBOX_TYPE = "5";

    private PdsSpreadJsonBuilder() {
    }

    // ─── SpreadJS JSON 构建 ──────────────────────────────────

    /**
     * 将扁平化单元格列表组装为 SpreadJS 工作簿 JSON。
     *
     * @param cells        扁平化单元格列表（每个元素含 r/c/v，可选 fmt/locked/ct/items/itemValues）
     * @param spans        合并单元格列表
     * @param rowCount     总行数
     * @param colCount     总列数
     * @return SpreadJS 14.x 标准 JSON 字符串
     */
    static String buildSheetJson(List<Map<String, Object>> cells,
                                 List<Map<String, Object>> spans,
                                 int rowCount, int colCount) {
        // Each cell map must hold Number values under "r" and "c". The builder is presized at
        // about 60 characters per cell plus 512 for the fixed parts.
        StringBuilder sb = new StringBuilder(cells.size() * 60 + 512);
        sb.append("{");
        sb.append("\"version\":\"").append(SPREADJS_VERSION).append("\",");
        sb.append("\"sheetCount\":1,");
        sb.append("\"sheets\":{\"Sheet1\":{");

        // sheet prop
        sb.append("\"name\":\"Sheet1\"");
        // 工作表级保护：允许选中，与单元格级 locked 属性配合控制编辑
        sb.append(",\"isProtected\":true");
        sb.append(",\"protectionOptions\":{");
        sb.append("\"allowSelectLockedCells\":true");
        sb.append(",\"allowSelectUnlockedCells\":true");
        sb.append(",\"allowResizeRows\":true");
        sb.append(",\"allowResizeColumns\":true");
        sb.append(",\"allowEditObjects\":false");
        sb.append(",\"allowDragInsertRows\":false");
        sb.append(",\"allowDragInsertColumns\":false");
        sb.append(",\"allowInsertRows\":false");
        sb.append(",\"allowInsertColumns\":false");
        sb.append(",\"allowDeleteRows\":false");
        sb.append(",\"allowDeleteColumns\":false");
        sb.append('}');
        // Counts below 1 are raised to 1, so rowCount 0 is written as "rowCount":1 and an empty
        // sheet still declares one cell.
        sb.append(",\"rowCount\":").append(Math.max(rowCount, 1));
        sb.append(",\"columnCount\":").append(Math.max(colCount, 1));

        // spans
        if (spans != null && !spans.isEmpty()) {
            sb.append(",\"spans\":[");
            for (int i = 0; i < spans.size(); i++) {
                if (i > 0) {
                    sb.append(',');
                }
                Map<String, Object> s = spans.get(i);
                // Span values are appended unquoted through their string form, so each span map
                // needs numeric "r", "c", "rc" and "cc" entries.
                sb.append("{\"row\":").append(s.get("r"))
                        .append(",\"col\":").append(s.get("c"))
                        .append(",\"rowCount\":").append(s.get("rc"))
                        .append(",\"colCount\":").append(s.get("cc"))
                        .append('}');
            }
            sb.append(']');
        }

        // data - 按行分组单元格
        sb.append(",\"data\":{\"dataTable\":{");
        // The TreeMap emits rows in ascending order whatever the input order. Within a row, cells
        // keep their input order, and rows without cells are left out of dataTable.
        Map<Integer, List<Map<String, Object>>> byRow = new TreeMap<Integer, List<Map<String, Object>>>();
        for (Map<String, Object> cell : cells) {
            int r = ((Number) cell.get("r")).intValue();
            byRow.computeIfAbsent(r, k -> new ArrayList<Map<String, Object>>()).add(cell);
        }

        boolean firstRow = true;
        for (Map.Entry<Integer, List<Map<String, Object>>> entry : byRow.entrySet()) {
            if (!firstRow) {
                sb.append(',');
            }
            firstRow = false;
            sb.append('"').append(entry.getKey()).append("\":{");
            boolean firstCol = true;
            for (Map<String, Object> cell : entry.getValue()) {
                if (!firstCol) {
                    sb.append(',');
                }
                firstCol = false;
                int c = ((Number) cell.get("c")).intValue();
                Object v = cell.get("v");

                // Each cell becomes "c":{"value":...} followed by optional style and cellType, for
                // example "3":{"value":"A","style":{"locked":true}}.
                sb.append('"').append(c).append("\":{\"value\":");
                appendJsonValue(sb, v);

                // style（locked / formatter）
                appendCellStyleJson(sb, cell);

                // cellType：仅下拉类型输出
                appendCellTypeJson(sb, cell);

                sb.append('}');
            }
            sb.append('}');
        }
        sb.append("}}");

        sb.append("}}}"); // close sheet + sheets + root
        return sb.toString();
    }

    // ─── Base64 + Gzip 编解码 ────────────────────────────────

    /**
     * Base64 + Gzip 编码。
     *
     * @param json SpreadJS JSON 字符串
     * @return "base64" + base64(gzip(json))
     */
    static String encodeForSpread(String json) {
        // Null or empty JSON compresses to no bytes, so the result is just "base64", which
        // decodeFromSpread turns back into an empty string.
        return "base64" + Base64.getEncoder().encodeToString(gzipCompress(json));
    }

    /**
     * Base64 + Gzip 解码。
     *
     * @param encoded "base64" + gzip(json) Base64 字符串
     * @return 原始 JSON 字符串
     */
    static String decodeFromSpread(String encoded) {
        if (encoded == null || encoded.isEmpty()) {
            return encoded;
        }
        // Text without the prefix is returned unchanged, so plain JSON passes through. After
        // skipping the 6 prefix characters, the rest must be Base64 of gzip data, or the decoder
        // or gzipDecompress throws.
        if (!encoded.startsWith("base64")) {
            return encoded;
        }
        byte[] gzipped = Base64.getDecoder().decode(encoded.substring(6));
        return new String(gzipDecompress(gzipped), StandardCharsets.UTF_8);
    }

    // ─── Gzip ────────────────────────────────────────────────

    /** 将字符串 Gzip 压缩为字节数组。 */
    static byte[] gzipCompress(String str) {
        if (str == null || str.isEmpty()) {
            return new byte[0];
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
                gzip.write(str.getBytes(StandardCharsets.UTF_8));
                // finish writes the gzip trailer before toByteArray reads the buffer. The return
                // value is taken before the stream is closed, so without finish the returned bytes
                // would be cut short.
                gzip.finish();
                return out.toByteArray();
            }
        } catch (IOException e) {
            throw new IllegalStateException("gzip compress error", e);
        }
    }

    /** 将 Gzip 字节数组解压为原始字节数组。 */
    static byte[] gzipDecompress(byte[] compressed) {
        if (compressed == null || compressed.length == 0) {
            return new byte[0];
        }
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(compressed);
            try (GZIPInputStream gzip = new GZIPInputStream(in);
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[256];
                int n;
                // Reads in 256-byte chunks until read returns -1. A corrupt or truncated stream
                // surfaces as an IOException and is rethrown as IllegalStateException.
                while ((n = gzip.read(buffer)) >= 0) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            }
        } catch (IOException e) {
            throw new IllegalStateException("gzip decompress error", e);
        }
    }

    // ─── JSON 值序列化 ────────────────────────────────────────

    /** 写入 JSON 值（支持 null/数字/BigDecimal/布尔/字符串）。 */
    static void appendJsonValue(StringBuilder sb, Object v) {
        // Null and the empty string both become "" so a missing value still yields valid JSON.
        // Boolean and Number values are written unquoted, and BigDecimal goes through
        // toPlainString so 1E+3 is written as 1000. Anything else is quoted from its toString.
        if (v == null || "".equals(v)) {
            sb.append("\"\"");
        } else if (v instanceof Boolean) {
            sb.append(v);
        } else if (v instanceof BigDecimal) {
            sb.append(((BigDecimal) v).toPlainString());
        } else if (v instanceof Number) {
            sb.append(v);
        } else {
            sb.append('"');
            String s = v.toString();
            for (int i = 0; i < s.length(); i++) {
                char ch = s.charAt(i);
                switch (ch) {
                    case '"':
                        sb.append("\\\"");
                        break;
                    case '\\':
                        sb.append("\\\\");
                        break;
                    case '\n':
                        sb.append("\\n");
                        break;
                    case '\r':
                        sb.append("\\r");
                        break;
                    case '\t':
                        sb.append("\\t");
                        break;
                    default:
                        if (ch < 0x20) {
                            sb.append(String.format("\\u%04x", (int) ch));
                        } else {
                            sb.append(ch);
                        }
                        break;
                }
            }
            sb.append('"');
        }
    }

    /** 写入单元格样式（locked + formatter），无样式时省略。 */
    private static void appendCellStyleJson(StringBuilder sb, Map<String, Object> cell) {
        Object locked = cell.get("locked");
        String fmt = (String) cell.get("fmt");
        // locked is written only when it is a Boolean, and fmt must be a String or the cast fails.
        // With neither present, no style object is written; with both, the output looks like
        // ,"style":{"locked":false,"formatter":"0.00"}.
        boolean hasLocked = locked instanceof Boolean;
        boolean hasFmt = fmt != null && !fmt.isEmpty();
        if (!hasLocked && !hasFmt) {
            return;
        }
        sb.append(",\"style\":{");
        boolean first = true;
        if (hasLocked) {
            sb.append("\"locked\":").append(locked);
            first = false;
        }
        if (hasFmt) {
            if (!first) {
                sb.append(',');
            }
            sb.append("\"formatter\":");
            appendJsonValue(sb, fmt);
        }
        sb.append('}');
    }

    /**
     * 构建 cellType JSON 片段；目前仅支持 ct 为 combobox 的 ComboBoxCellType
     * （SpreadJS 14 标准字段：typeName/editorValueType/editable/items）。
     *
     * @param sb   输出缓冲区
     * @param cell 单元格数据（含 ct 类型标识及类型特有字段）
     */
    private static void appendCellTypeJson(StringBuilder sb, Map<String, Object> cell) {
        String ct = (String) cell.get("ct");
        if (ct == null) {
            return;
        }
        // Only "combobox" produces a cellType; any other non-null ct value writes nothing for the
        // cell.
        if ("combobox".equals(ct)) {
            sb.append(",\"cellType\":{");
            sb.append("\"typeName\":").append(SPREADJS_COMBOBOX_TYPE);
            sb.append(",\"editorValueType\":1");
            sb.append(",\"editable\":false");
            appendComboItems(sb, cell);
            sb.append('}');
        }
    }

    /** 写入下拉选项项列表（text/value，缺少 value 时取 text）。 */
    @SuppressWarnings("unchecked")
    private static void appendComboItems(StringBuilder sb, Map<String, Object> cell) {
        // Without items, no "items" key is written. Each value comes from itemValues at the same
        // index and falls back to the text when itemValues is missing or shorter. For example,
        // items [A, B] with itemValues [1] give {text A, value 1} and {text B, value B}.
        List<String> items = (List<String>) cell.get("items");
        if (items == null || items.isEmpty()) {
            return;
        }
        List<String> values = (List<String>) cell.get("itemValues");
        sb.append(",\"items\":[");
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append("{\"text\":");
            appendJsonValue(sb, items.get(i));
            sb.append(",\"value\":");
            appendJsonValue(sb, values != null && i < values.size() ? values.get(i) : items.get(i));
            sb.append('}');
        }
        sb.append(']');
    }

}
