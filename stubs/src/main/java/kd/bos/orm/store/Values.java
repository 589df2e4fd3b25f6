// Stand-in for the host platform: value coercion and comparison used by the in-memory store's filters and sorting.
package kd.bos.orm.store;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public final class Values {
    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm",
            "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd"};

    private Values() {
    }

    /** A reference is compared by its primary key; other values stay as they are. */
    public static Object normalize(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof kd.bos.dataentity.entity.LocaleString) {
            return v.toString();
        }
        if (v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    /** Null, or blank text. */
    public static boolean isEmpty(Object v) {
        v = normalize(v);
        return v == null || v instanceof String && ((String) v).trim().isEmpty();
    }

    /** A missing value (null) stands for the column default: equal to blank text, zero and false. */
    public static boolean equal(Object a, Object b) {
        a = normalize(a);
        b = normalize(b);
        if (a == null || b == null) {
            Object other = a == null ? b : a;
            return other == null || isEmpty(other) || other instanceof Number && toDecimal(other).signum() == 0
                    || Boolean.FALSE.equals(other);
        }
        Integer c = compare(a, b);
        return c != null ? c == 0 : a.toString().equals(b.toString());
    }

    /** Compares with coercion between numbers, numeric text, booleans, "1"/"0", dates and date text; null if not comparable. */
    public static Integer compare(Object a, Object b) {
        a = normalize(a);
        b = normalize(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            Boolean x = toBoolean(a);
            Boolean y = toBoolean(b);
            return x == null || y == null ? null : Boolean.compare(x, y);
        }
        if (a instanceof Date || b instanceof Date) {
            Long x = toMillis(a);
            Long y = toMillis(b);
            return x == null || y == null ? null : Long.compare(x, y);
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = toDecimal(a);
            BigDecimal y = toDecimal(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
            return a.toString().compareTo(b.toString());
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            @SuppressWarnings("unchecked")
            int c = ((Comparable<Object>) a).compareTo(b);
            return c;
        }
        return a.toString().compareTo(b.toString());
    }

    public static BigDecimal toDecimal(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v == null) {
            return null;
        }
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        if ("1".equals(s) || "true".equalsIgnoreCase(s)) {
            return true;
        }
        if ("0".equals(s) || "false".equalsIgnoreCase(s) || s.isEmpty()) {
            return false;
        }
        return null;
    }

    private static Long toMillis(Object v) {
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        String s = v.toString().trim();
        for (String p : DATE_PATTERNS) {
            if (s.length() != p.replace("'", "").length()) {
                continue;
            }
            try {
                SimpleDateFormat f = new SimpleDateFormat(p);
                f.setLenient(false);
                return f.parse(s).getTime();
            } catch (ParseException e) {
                // next pattern
            }
        }
        return null;
    }

    /** SQL like: % any text, _ one character; case-insensitive. */
    public static boolean like(Object v, Object pattern) {
        v = normalize(v);
        if (v == null || pattern == null) {
            return false;
        }
        StringBuilder re = new StringBuilder();
        for (char ch : pattern.toString().toCharArray()) {
            if (ch == '%') {
                re.append(".*");
            } else if (ch == '_') {
                re.append('.');
            } else {
                re.append(java.util.regex.Pattern.quote(String.valueOf(ch)));
            }
        }
        return java.util.regex.Pattern.compile(re.toString(), java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.DOTALL)
                .matcher(v.toString()).matches();
    }
}
