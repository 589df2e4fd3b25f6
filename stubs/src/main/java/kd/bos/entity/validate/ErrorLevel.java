// Stand-in for the host platform: severity of a validation message, with its numeric code.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning(0),
    Error(1),
    FatalError(2);

    private final int value;

    ErrorLevel(int value) {
        this.value = value;
    }

    /** Level for a numeric code; an unknown code counts as Error. */
    public static ErrorLevel valueOf(int value) {
        for (ErrorLevel level : values()) {
            if (level.value == value) {
                return level;
            }
        }
        return Error;
    }
}
