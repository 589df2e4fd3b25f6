/*
 * Turns values and throwables into strings and exception types. s normalises any value to a
 * trimmed non-empty string or null, e and e2 convert a Throwable to an unchecked or an Exception
 * type and rethrow Errors, and getMessage, getCascadeMessage and toString build readable text with
 * causes and a stack trace. isBaseType reports whether an object is a boxed primitive or a String.
 */
package kd.scm.pds.common.util;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 异常工具类
 */
public class PdsExceptionUtil {
    public static final Charset UTF_8 = StandardCharsets.UTF_8;

    /**
     * 满足忽略式链式编程的字符串转换。
     *
     * @param o
     * @return
     */
    public static String s(Object o) {
        // Null and blank values both become null; a BigDecimal uses toPlainString, so 1E+3 gives
        // "1000" rather than exponent form.
        if (o == null) {
            return null;
        }
        if (o instanceof BigDecimal) {
            return ((BigDecimal) o).toPlainString();
        }
        String s = o.toString();
        if (s == null) {
            return null;
        }
        s = s.trim();
        return s.length() == 0 ? null : s;
    }

    /**
     * A RuntimeException is returned unchanged and an Error is thrown directly; a checked
     * exception is wrapped in a KDBizException whose message is its text prefixed with
     * "datainvalid:". Callers throw the result, as toString does.
     */
    public static RuntimeException e(Throwable e) {
        if (e instanceof RuntimeException) {
            return (RuntimeException) e;
        }
        if (e instanceof Error) {
            throw (Error) e;
        }
        return new KDBizException("datainvalid:" + e.getMessage());
    }

    /**
     * Any Exception, checked or not, is returned unchanged; other non-Error throwables go through
     * e.
     */
    public static Exception e2(Throwable e) {
        if (e instanceof Exception) {
            return (Exception) e;
        }
        if (e instanceof Error) {
            throw (Error) e;
        }
        return e(e);
    }

    public static String getMessage(Throwable e) {
        // A blank message falls back to the exception class name; for UnknownHostException the
        // message, which is the host name, is placed into a localized template.
        String s = s(e.getMessage());
        if (s == null) {
            s = e.getClass().getName();
        } else {
            if (e instanceof UnknownHostException) {
                s = String.format(
                        ResManager.loadKDString("无法确定主机%1$s的IP地址。", "PdsExceptionUtil_0", "scm-pds-common", new Object[0]),
                        s);
            }
        }
        return s;
    }

    public static String toString(Throwable e) {
        if (e == null) {
            return null;
        }
        // The stack trace is printed into a UTF-8 buffer after two blank lines, and occurrences of
        // the top-level message are removed so the cascade summary in front is not repeated.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            PrintStream ps = new PrintStream(baos, true, "UTF-8");
            ps.append("\r\n\r\n");
            e.printStackTrace(ps);
            ps.flush();
            final String s = baos.toString("utf-8");
            return getCascadeMessage(e)
                    + s.replace(getMessage(e), "");
        } catch (UnsupportedEncodingException e1) {
            // The Java platform requires UTF-8 support, so this branch should not be reached.
            throw e(e1);
        }
    }

    public static String getCascadeMessage(Throwable e) {
        final StringBuilder s = new StringBuilder();
        String message = getMessage(e);
        s.append(message);
        String priorMessage = message;
        HashSet<Object> visited = new HashSet();
        // The visited set ends the walk if the cause chain loops back on itself. A cause whose
        // message is already contained in the last appended message is skipped, e.g. a top message
        // "A: disk full" hides a cause "disk full".
        while (visited.add(e) && (e = e.getCause()) != null) {
            message = getMessage(e);
            if (!priorMessage.contains(message)) {
                s.append("　// 原因：").append(message);
                priorMessage = message;
            }
        }
        return s.toString();
    }

    public static boolean isBaseType(Object object) {
        if (object == null) {
            return false;
        }
        // Matches exact classes only, so BigDecimal and other Number types return false.
        Class className = object.getClass();
        if (className.equals(java.lang.Integer.class)
                || className.equals(java.lang.Byte.class)
                || className.equals(java.lang.Long.class)
                || className.equals(java.lang.Double.class)
                || className.equals(java.lang.Float.class)
                || className.equals(java.lang.String.class)
                || className.equals(java.lang.Character.class)
                || className.equals(java.lang.Short.class)
                || className.equals(java.lang.Boolean.class)) {
            return true;
        }
        return false;
    }
}
