// Stand-in for the maker's scm common module: switch telling whether the old message configuration is on (settable).
package kd.scm.common.util;

public class ApiConfigUtil {

    private static volatile boolean oldMsgConfig = true;

    public static boolean hasOldMsgConfig() {
        return oldMsgConfig;
    }

    public static void setOldMsgConfig(boolean on) {
        oldMsgConfig = on;
    }
}
