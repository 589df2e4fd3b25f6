// Stand-in for the host platform: runtime exception carrying an ErrorCode; the message is the code's pattern filled with the args.
package kd.bos.exception;

import java.text.MessageFormat;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;
    private final Object[] args;

    public KDException(ErrorCode errorCode, Object... args) {
        super(format(errorCode, args));
        this.errorCode = errorCode;
        this.args = args;
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
        this.args = args;
    }

    private static String format(ErrorCode errorCode, Object[] args) {
        String pattern = errorCode == null ? "" : errorCode.getMessage();
        if (pattern == null) {
            return null;
        }
        if (args == null || args.length == 0) {
            return pattern;
        }
        if (pattern.contains("{0}")) {
            return MessageFormat.format(pattern, args);
        }
        StringBuilder sb = new StringBuilder(pattern);
        for (Object arg : args) {
            sb.append(' ').append(arg);
        }
        return sb.toString();
    }
}
