/*
 * Reads an .xlsx package from a byte array into rows of strings using only zip and StAX parsing.
 * It scans the zip entries, keeps the shared-strings part and the first worksheet part it meets,
 * and streams each one through an XML reader with DTD support turned off. Shared strings are
 * parsed first into an index-ordered list. The sheet pass then resolves string cells against that
 * list, pads skipped columns from cell references and trims integral numbers such as "5.0". parse
 * finally takes the first row as headers, pads later rows to the header width and collects the
 * non-blank ones in a ParseResult.
 */
package kd.scm.pds.common.spread;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

class PdsSpreadExcelParser {

    /** xlsx 工作表的最大列数（A..XFD）。 */
    private static final int MAX_COLUMN_COUNT = 16384;

    private PdsSpreadExcelParser() {
    }

    private static XMLStreamReader createSafeXmlReader(InputStream inputStream) throws XMLStreamException {
        // These properties must be set on the factory before createXMLStreamReader, because they
        // only affect readers created afterwards.
        XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        return factory.createXMLStreamReader(inputStream);
    }

    static ParseResult parse(byte[] fileBytes) throws Exception {
        List<String> sharedStrings = null;
        byte[] sheet1Xml = null;
        byte[] sharedStringsXml = null;

        try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(fileBytes))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                // Entry names are normalised to forward slashes and lower case, so
                // "XL\\SharedStrings.xml" still matches.
                String name = entry.getName().replace('\\', '/').toLowerCase();
                if ("xl/sharedstrings.xml".equals(name)) {
                    sharedStringsXml = readZipEntryBytes(zis);
                } else if (name.matches("xl/worksheets/sheet\\d+\\.xml") && sheet1Xml == null) {
                    sheet1Xml = readZipEntryBytes(zis);
                }
            }
        }

        // A package with no worksheet part, or a sheet with no rows, yields null instead of an
        // empty result.
        if (sheet1Xml == null) {
            return null;
        }

        sharedStrings = sharedStringsXml != null
                ? parseSharedStrings(sharedStringsXml)
                : new ArrayList<>();

        List<List<String>> allRows = parseSheet(sheet1Xml, sharedStrings);
        if (allRows.isEmpty()) {
            return null;
        }

        ParseResult result = new ParseResult();
        result.rawRows = allRows;
        // Headers are copied from the first row and are never padded; the column count used for
        // padding comes from them.
        result.headers.addAll(allRows.get(0));

        int colCount = result.headers.size();
        for (int i = 1; i < allRows.size(); i++) {
            List<String> row = allRows.get(i);
            // Rows are padded in place, so the same lists in rawRows also grow. Rows longer than
            // the header are kept at full length.
            while (row.size() < colCount) {
                row.add("");
            }
            // Rows whose cells are all null or whitespace are dropped from dataRows but stay in
            // rawRows.
            if (!isAllEmpty(row)) {
                result.dataRows.add(row);
            }
        }
        return result;
    }

    private static byte[] readZipEntryBytes(InputStream zis) throws Exception {
        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int len;
        // On a ZipInputStream, read returns -1 at the end of the current entry, so this must be
        // called right after getNextEntry to copy just that entry.
        while ((len = zis.read(buf)) != -1) {
            bos.write(buf, 0, len);
        }
        return bos.toByteArray();
    }

    private static List<String> parseSharedStrings(byte[] xml) throws Exception {
        List<String> strings = new ArrayList<>();
        try (AutoCloseableXmlReader wrapper = new AutoCloseableXmlReader(createSafeXmlReader(new ByteArrayInputStream(xml)))) {
            XMLStreamReader reader = wrapper.reader;
            boolean inSI = false;
            boolean inT = false;
            StringBuilder current = null;

            while (reader.hasNext()) {
                int event = reader.next();
                switch (event) {
                    case XMLStreamReader.START_ELEMENT:
                        String tag = reader.getLocalName();
                        // Each si element becomes exactly one list entry, so a list position
                        // equals the shared-string index that cells of type "s" store.
                        if ("si".equals(tag)) {
                            inSI = true;
                            current = new StringBuilder();
                        } else if ("t".equals(tag) && inSI) {
                            inT = true;
                        }
                        break;
                    case XMLStreamReader.END_ELEMENT:
                        tag = reader.getLocalName();
                        if ("si".equals(tag)) {
                            strings.add(current != null ? current.toString() : "");
                            inSI = false;
                            current = null;
                        } else if ("t".equals(tag)) {
                            inT = false;
                        }
                        break;
                    case XMLStreamReader.CHARACTERS:
                        if (inT && current != null) {
                            // Text from every t inside one si is appended, so rich-text runs such
                            // as "Hel" and "lo" join into "Hello"; an si with no text adds "".
                            current.append(reader.getText());
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return strings;
    }

    private static List<List<String>> parseSheet(byte[] xml, List<String> sharedStrings) throws Exception {
        List<List<String>> rows = new ArrayList<>();

        try (AutoCloseableXmlReader wrapper = new AutoCloseableXmlReader(createSafeXmlReader(new ByteArrayInputStream(xml)))) {
            XMLStreamReader reader = wrapper.reader;
            List<String> currentRow = null;
            String cellType = null;
            String cellRef = null;
            boolean inValue = false;
            StringBuilder valueBuilder = null;

            while (reader.hasNext()) {
                int event = reader.next();
                switch (event) {
                    case XMLStreamReader.START_ELEMENT:
                        String tag = reader.getLocalName();
                        if ("row".equals(tag)) {
                            currentRow = new ArrayList<>();
                        } else if ("c".equals(tag)) {
                            cellType = reader.getAttributeValue(null, "t");
                            cellRef = reader.getAttributeValue(null, "r");
                            // Reset per cell so a cell with no v or inline t ends up as an empty
                            // string, not as the previous cell's text.
                            valueBuilder = null;
                            // 按单元格引用补齐被跳过的空列
                            if (currentRow != null && cellRef != null) {
                                // Example: reference "C5" gives index 2, so a row holding one cell
                                // gets one "" added and the C value lands at position 2. Cells
                                // without an r attribute are simply appended in order.
                                int colIdx = cellRefToColIndex(cellRef);
                                if (colIdx >= 0 && colIdx < MAX_COLUMN_COUNT) {
                                    while (currentRow.size() < colIdx) {
                                        currentRow.add("");
                                    }
                                }
                            }
                        } else if ("v".equals(tag)) {
                            inValue = true;
                            valueBuilder = new StringBuilder();
                        } else if ("t".equals(tag) && "inlineStr".equals(cellType)) {
                            inValue = true;
                            valueBuilder = new StringBuilder();
                        }
                        break;
                    case XMLStreamReader.END_ELEMENT:
                        tag = reader.getLocalName();
                        if ("row".equals(tag)) {
                            if (currentRow != null) {
                                rows.add(currentRow);
                            }
                            currentRow = null;
                        } else if ("c".equals(tag)) {
                            String value = valueBuilder != null ? valueBuilder.toString() : "";
                            // Shared-string cells store an index; one outside the list becomes ""
                            // rather than failing.
                            if ("s".equals(cellType) && !value.isEmpty()) {
                                int idx = Integer.parseInt(value);
                                value = idx >= 0 && idx < sharedStrings.size() ? sharedStrings.get(idx) : "";
                            }
                            // Only untyped or "n" cells are treated as numbers; types such as
                            // inlineStr or str keep their text as written.
                            if ((cellType == null || "n".equals(cellType)) && !value.isEmpty()) {
                                value = trimNumericTrailingZero(value);
                            }
                            if (currentRow != null) {
                                currentRow.add(value);
                            }
                            // Cell type is cleared after each cell so it does not carry over to a
                            // following cell that has no t attribute.
                            cellType = null;
                            valueBuilder = null;
                        } else if ("v".equals(tag) || "t".equals(tag)) {
                            inValue = false;
                        }
                        break;
                    case XMLStreamReader.CHARACTERS:
                        if (inValue && valueBuilder != null) {
                            valueBuilder.append(reader.getText());
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        return rows;
    }

    private static int cellRefToColIndex(String cellRef) {
        int col = 0;
        // Example: "AB12" gives A=1, then 1*26+2=28, and returns 27. Scanning stops at the first
        // non-uppercase character, so a reference with no leading capitals returns -1, which the
        // caller skips.
        for (int i = 0; i < cellRef.length(); i++) {
            char c = cellRef.charAt(i);
            if (c >= 'A' && c <= 'Z') {
                col = col * 26 + (c - 'A' + 1);
                if (col > MAX_COLUMN_COUNT) {
                    // Returns the limit itself rather than limit-1, which fails the caller's
                    // colIdx < MAX_COLUMN_COUNT check, so no padding is done.
                    return MAX_COLUMN_COUNT;
                }
            } else {
                break;
            }
        }
        return col - 1;
    }

    private static String trimNumericTrailingZero(String value) {
        try {
            // Values without a decimal point, including exponent forms like "1E+20", are returned
            // unchanged.
            if (!value.contains(".")) {
                return value;
            }
            double d = Double.parseDouble(value);
            // Example: "12.0" parses to 12.0, equals its floor and becomes "12"; "2.5" is returned
            // as written.
            if (d == Math.floor(d) && !Double.isInfinite(d)) {
                return String.valueOf((long) d);
            }
            return value;
        } catch (NumberFormatException e) {
            // Text that only looks numeric, such as "1.2.3", is returned as-is.
            return value;
        }
    }

    /**
     * A null or whitespace-only cell counts as empty; an empty row also returns true.
     */
    static boolean isAllEmpty(List<String> row) {
        for (String v : row) {
            if (v != null && !v.trim().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    static class ParseResult {
        final List<String> headers = new ArrayList<>();
        final List<List<String>> dataRows = new ArrayList<>();
        /**
         * Holds every parsed row, header first, and shares the same row lists as headers' source
         * and dataRows.
         */
        List<List<String>> rawRows;
    }

    /**
     * XMLStreamReader does not implement AutoCloseable, so this wrapper lets try-with-resources
     * close it.
     */
    private static class AutoCloseableXmlReader implements AutoCloseable {
        final XMLStreamReader reader;

        AutoCloseableXmlReader(XMLStreamReader reader) {
            this.reader = reader;
        }

        @Override
        public void close() throws Exception {
            reader.close();
        }
    }
}
