// Stand-in for the host platform: hands out loggers that write to java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return new JulLog(Logger.getLogger(clazz.getName()));
    }

    private static final class JulLog implements Log {

        private final Logger logger;

        JulLog(Logger logger) {
            this.logger = logger;
        }

        private void log(Level level, String format, Object[] args) {
            if (!logger.isLoggable(level)) {
                return;
            }
            Throwable thrown = null;
            int count = args == null ? 0 : args.length;
            if (count > 0 && args[count - 1] instanceof Throwable) {
                thrown = (Throwable) args[count - 1];
                count--;
            }
            StringBuilder sb = new StringBuilder();
            String text = String.valueOf(format);
            int from = 0;
            int argIndex = 0;
            int at;
            while ((at = text.indexOf("{}", from)) >= 0 && argIndex < count) {
                sb.append(text, from, at).append(args[argIndex++]);
                from = at + 2;
            }
            sb.append(text.substring(from));
            logger.log(level, sb.toString(), thrown);
        }

        public void debug(String msg, Throwable t) { log(Level.FINE, msg, new Object[] {t}); }

        public void info(String msg) { log(Level.INFO, msg, null); }

        public void info(String msg, Throwable t) { log(Level.INFO, msg, new Object[] {t}); }

        public void info(String format, Object... args) { log(Level.INFO, format, args); }

        public void warn(String msg) { log(Level.WARNING, msg, null); }

        public void warn(String msg, Throwable t) { log(Level.WARNING, msg, new Object[] {t}); }

        public void warn(String format, Object... args) { log(Level.WARNING, format, args); }

        public void error(String msg) { log(Level.SEVERE, msg, null); }

        public void error(String msg, Throwable t) { log(Level.SEVERE, msg, new Object[] {t}); }

        public void error(String format, Object... args) { log(Level.SEVERE, format, args); }
    }
}
