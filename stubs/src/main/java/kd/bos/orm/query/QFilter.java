// Stand-in for the host platform: a query condition (property, operator, value) with nested and/or parts, tested by the in-memory store.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.store.Values;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        if (property == null || cp == null) {
            throw new IllegalArgumentException("QFilter needs a property and an operator");
        }
        this.property = property.trim();
        this.cp = cp.trim().toLowerCase().replaceAll("\\s+", " ");
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"and", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"or", filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Adds every property path this filter and its nested parts name. */
    public void collectProperties(Set<String> into) {
        into.add(property);
        for (Object[] n : nests) {
            ((QFilter) n[1]).collectProperties(into);
        }
    }

    /**
     * Tests the filter; {@code values} gives the candidate values of a property path (several when the path runs
     * through a collection that is not bound; a condition holds when any candidate satisfies it).
     * Nested parts are applied left to right: (((this and a) or b) ...).
     */
    public boolean test(Function<String, List<Object>> values) {
        // Here the filter is evaluated in Java over values read from in-memory objects, whereas
        // the platform turns QFilter conditions into SQL that its database runs, so matching
        // follows this code's rules, such as a condition holding when any one candidate value
        // satisfies it.
        boolean r = testSelf(values.apply(property));
        for (Object[] n : nests) {
            boolean other = ((QFilter) n[1]).test(values);
            r = "and".equals(n[0]) ? r && other : r || other;
        }
        return r;
    }

    private boolean testSelf(List<Object> candidates) {
        if (candidates.isEmpty()) {
            return testOne(null);
        }
        for (Object v : candidates) {
            if (testOne(v)) {
                return true;
            }
        }
        return false;
    }

    private boolean testOne(Object v) {
        switch (cp) {
            case "=":
            case "==":
                return value == null ? Values.isEmpty(v) : Values.equal(v, value);
            case "!=":
            case "<>":
                return value == null ? !Values.isEmpty(v) : !Values.equal(v, value);
            case ">":
                return ordered(v) && Values.compare(v, value) > 0;
            case ">=":
                return ordered(v) && Values.compare(v, value) >= 0;
            case "<":
                return ordered(v) && Values.compare(v, value) < 0;
            case "<=":
                return ordered(v) && Values.compare(v, value) <= 0;
            case "in":
                return inValues(v);
            case "not in":
                return !inValues(v);
            case "like":
                return Values.like(v, value);
            case "not like":
                return !Values.like(v, value);
            case "match":
            case "ftlike":
                return value != null && Values.like(v, "%" + value + "%");
            case "is null":
                return Values.isEmpty(v);
            case "is not null":
                return !Values.isEmpty(v);
            default:
                throw new IllegalArgumentException("Unsupported QFilter operator: " + cp);
        }
    }

    private boolean ordered(Object v) {
        if (Values.isEmpty(v) || value == null) {
            return false;
        }
        return Values.compare(v, value) != null;
    }

    private boolean inValues(Object v) {
        if (Values.isEmpty(v)) {
            return false;
        }
        for (Object x : listOf(value)) {
            if (Values.equal(v, x)) {
                return true;
            }
        }
        return false;
    }

    private static List<Object> listOf(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else if (value != null) {
            list.add(value);
        }
        return list;
    }

    public String toSerializedString() {
        return toJson().toJSONString();
    }

    public static QFilter fromSerializedString(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        return fromJson(JSON.parseObject(text));
    }

    private JSONObject toJson() {
        JSONObject o = new JSONObject(true);
        o.put("p", property);
        o.put("cp", cp);
        o.put("v", encode(value));
        JSONArray arr = new JSONArray();
        for (Object[] n : nests) {
            JSONObject j = new JSONObject(true);
            j.put("op", n[0]);
            j.put("f", ((QFilter) n[1]).toJson());
            arr.add(j);
        }
        o.put("nests", arr);
        return o;
    }

    private static QFilter fromJson(JSONObject o) {
        QFilter f = new QFilter(o.getString("p"), o.getString("cp"), decode(o.getJSONObject("v")));
        JSONArray arr = o.getJSONArray("nests");
        for (int i = 0; arr != null && i < arr.size(); i++) {
            JSONObject j = arr.getJSONObject(i);
            f.nests.add(new Object[] {j.getString("op"), fromJson(j.getJSONObject("f"))});
        }
        return f;
    }

    private static JSONObject encode(Object v) {
        JSONObject o = new JSONObject(true);
        v = Values.normalize(v);
        if (v == null) {
            o.put("t", "null");
        } else if (v instanceof Collection || v.getClass().isArray()) {
            JSONArray arr = new JSONArray();
            for (Object x : listOf(v)) {
                arr.add(encode(x));
            }
            o.put("t", "list");
            o.put("v", arr);
        } else if (v instanceof Date) {
            o.put("t", "date");
            o.put("v", ((Date) v).getTime());
        } else {
            o.put("t", v.getClass().getSimpleName());
            o.put("v", v.toString());
        }
        return o;
    }

    private static Object decode(JSONObject o) {
        String t = o.getString("t");
        switch (t) {
            case "null":
                return null;
            case "list": {
                List<Object> list = new ArrayList<>();
                JSONArray arr = o.getJSONArray("v");
                for (int i = 0; i < arr.size(); i++) {
                    list.add(decode(arr.getJSONObject(i)));
                }
                return list;
            }
            case "date":
                return new Date(o.getLongValue("v"));
            case "Long":
                return Long.valueOf(o.getString("v"));
            case "Integer":
                return Integer.valueOf(o.getString("v"));
            case "BigDecimal":
                return new BigDecimal(o.getString("v"));
            case "Boolean":
                return Boolean.valueOf(o.getString("v"));
            default:
                return o.getString("v");
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp);
        if (!cp.startsWith("is ")) {
            Object v = Values.normalize(value);
            sb.append(' ').append(v instanceof String ? "'" + v + "'" : String.valueOf(listOrValue(v)));
        }
        for (Object[] n : nests) {
            sb.insert(0, '(').append(") ").append(n[0]).append(" (").append(n[1]).append(')');
        }
        return sb.toString();
    }

    /** A list of values reads "(a,b,c)". */
    private static Object listOrValue(Object v) {
        if (!(v instanceof Collection) && (v == null || !v.getClass().isArray())) {
            return v;
        }
        StringBuilder sb = new StringBuilder("(");
        for (Object x : listOf(v)) {
            sb.append(sb.length() > 1 ? "," : "").append(Values.normalize(x));
        }
        return sb.append(')');
    }
}
