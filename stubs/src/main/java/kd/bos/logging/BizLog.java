// Stand-in for the host platform: business log lines, written to the "BizLog" java.util.logging logger.
package kd.bos.logging;

import java.util.logging.Logger;

public class BizLog {

    private static final Logger LOGGER = Logger.getLogger("BizLog");

    public static void log(String message) {
        LOGGER.info(message);
    }
}
