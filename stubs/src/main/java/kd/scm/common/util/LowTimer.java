// Stand-in for the maker's scm common module: elapsed-time counter in milliseconds.
package kd.scm.common.util;

public class LowTimer {

    private final long start = System.currentTimeMillis();

    public long msValue() {
        return System.currentTimeMillis() - start;
    }
}
