// Stand-in for the host platform: one validation message recorded against a bill.
package kd.bos.entity.validate;

public class ValidationErrorInfo {

    /**
     * This stub gives no getters for pkValue, dataEntityIndex or rowIndex, unlike the host class,
     * which exposes them.
     */
    private final Object pkValue;
    private final int dataEntityIndex;
    private final int rowIndex;
    private final String message;
    private final ErrorLevel level;

    public ValidationErrorInfo(Object pkValue, int dataEntityIndex, int rowIndex, String message, ErrorLevel level) {
        this.pkValue = pkValue;
        this.dataEntityIndex = dataEntityIndex;
        this.rowIndex = rowIndex;
        this.message = message;
        this.level = level;
    }

    public String getMessage() {
        return message;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    @Override
    public String toString() {
        return level + ": " + message;
    }
}
