/*
 * Holds the outcome of importing one data line: its status, a main message, accumulated detail
 * lines, the entity title and the parsed header symbol. Handlers create it with a status, or from
 * a caught error to mark the line failed. They then add detail lines as problems are found.
 */
package kd.scm.pds.common.dataimport;

import java.io.Serializable;

import kd.scm.pds.common.enums.ImportStatus;

/**
 * 单行导入数据的导入结果
 */
public class DataImportResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private ImportStatus status;
    private String message;
    /**
     * Detail lines accumulate, one per line, e.g. one per missing base data reference.
     */
    private StringBuilder detailMessage = new StringBuilder();
    private String entityTitle;
    private PdsDtsSymbol symbol;

    public DataImportResponse(ImportStatus status) {
        this.status = status;
    }

    public DataImportResponse(ImportStatus status, PdsDtsSymbol symbol) {
        this.status = status;
        this.symbol = symbol;
    }

    /**
     * A failed line; the message is the error's own message, or its class name when it has none.
     */
    public DataImportResponse(Throwable e, PdsDtsSymbol symbol) {
        this.status = ImportStatus.FAILED;
        this.symbol = symbol;
        // For example, a NullPointerException without a message records
        // "java.lang.NullPointerException".
        this.message = null == e.getMessage() ? e.getClass().getName() : e.getMessage();
    }

    public ImportStatus getStatus() {
        return status;
    }

    public void setStatus(ImportStatus status) {
        this.status = status;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void addDetailMessage(String detail) {
        // The newline goes only between entries, so the text never starts or ends with one: adding
        // "a" and then "b" gives "a\nb".
        if (detailMessage.length() > 0) {
            detailMessage.append('\n');
        }
        detailMessage.append(detail);
    }

    public void setEntityTitle(String entityTitle) {
        this.entityTitle = entityTitle;
    }

    /**
     * Null when the line had no header.
     */
    public String getEntityName() {
        return null == symbol ? null : symbol.getEntityName();
    }

    /**
     * A line without a header is never treated as reference data.
     */
    public boolean isRef() {
        return null != symbol && symbol.isRef();
    }
}
