// Stand-in for the host platform: logger interface ("{}" placeholders, a trailing Throwable is printed).
package kd.bos.logging;

public interface Log {

    void debug(String msg, Throwable t);

    void info(String msg);

    void info(String msg, Throwable t);

    void info(String format, Object... args);

    void warn(String msg);

    void warn(String msg, Throwable t);

    void warn(String format, Object... args);

    void error(String msg);

    void error(String msg, Throwable t);

    void error(String format, Object... args);
}
