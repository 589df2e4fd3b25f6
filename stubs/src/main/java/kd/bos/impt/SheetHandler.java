// Stand-in for the host platform: receives the rows ExcelReader parses (row index and every cell's text by column index).
package kd.bos.impt;

import java.util.Map;

public abstract class SheetHandler {

    /** Called once per sheet row, top to bottom. */
    public abstract void handleRow(ParsingRow row);

    public static class ParsingRow {

        private final int rowNum;
        private final Map<Integer, String> data;

        public ParsingRow(int rowNum, Map<Integer, String> data) {
            this.rowNum = rowNum;
            this.data = data;
        }

        /** Zero-based row index in the sheet. */
        public int getRowNum() {
            return rowNum;
        }

        /** Zero-based column index to the cell's displayed text. */
        public Map<Integer, String> getData() {
            return data;
        }
    }
}
