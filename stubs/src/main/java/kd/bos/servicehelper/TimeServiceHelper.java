// Stand-in for the host platform: the server clock; a run may fix it with setNow.
package kd.bos.servicehelper;

import java.util.Date;

public class TimeServiceHelper {

    private static volatile Date fixedNow;

    public static Date now() {
        Date fixed = fixedNow;
        return fixed == null ? new Date() : new Date(fixed.getTime());
    }

    /** Fixes the clock at the given time; null goes back to the system clock. */
    public static void setNow(Date now) {
        fixedNow = now == null ? null : new Date(now.getTime());
    }
}
