// Stand-in for the host platform: compare-operator constants used to build QFilter conditions.
package kd.bos.orm.query;

public final class QCP {
    public static final String equals = "=";
    public static final String large_than = ">";
    public static final String large_equals = ">=";
    public static final String greater_equals = ">=";
    public static final String less_equals = "<=";
    public static final String in = "in";
    public static final String like = "like";
    public static final String is_null = "is null";

    private QCP() {
    }
}
