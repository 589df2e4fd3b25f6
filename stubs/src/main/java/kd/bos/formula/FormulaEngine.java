// Stand-in for the host platform: evaluates formula expressions (arithmetic in BigDecimal, comparisons, IF/AND/OR/ROUND...) over variables.
package kd.bos.formula;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class FormulaEngine {

    /**
     * Evaluates the expression. Variables are looked up by name; a dotted name whose first part is a
     * DynamicObject variable reads the rest as a property path of it. Unknown variables are an error.
     */
    public static Object execExcelFormula(String expression, Map<String, Object> variables) {
        Parser parser = new Parser(expression, variables);
        Object value = parser.parseExpression();
        parser.skipSpaces();
        if (parser.pos < parser.text.length()) {
            throw new IllegalArgumentException("unexpected '" + parser.text.substring(parser.pos) + "' in " + expression);
        }
        return value;
    }

    private static final class Parser {

        final String text;
        final Map<String, Object> variables;
        int pos;

        Parser(String text, Map<String, Object> variables) {
            this.text = text == null ? "" : text;
            this.variables = variables;
        }

        Object parseExpression() {
            return parseOr();
        }

        Object parseOr() {
            Object left = parseAnd();
            while (match("||") || matchWord("OR")) {
                Object right = parseAnd();
                left = truth(left) || truth(right);
            }
            return left;
        }

        Object parseAnd() {
            Object left = parseComparison();
            while (match("&&") || matchWord("AND")) {
                Object right = parseComparison();
                left = truth(left) && truth(right);
            }
            return left;
        }

        Object parseComparison() {
            Object left = parseAdditive();
            String[] ops = {"==", "!=", "<>", "<=", ">=", "=", "<", ">"};
            for (String op : ops) {
                if (match(op)) {
                    Object right = parseAdditive();
                    int c = compare(left, right);
                    switch (op) {
                        case "==":
                        case "=":
                            return c == 0;
                        case "!=":
                        case "<>":
                            return c != 0;
                        case "<=":
                            return c <= 0;
                        case ">=":
                            return c >= 0;
                        case "<":
                            return c < 0;
                        default:
                            return c > 0;
                    }
                }
            }
            return left;
        }

        Object parseAdditive() {
            Object left = parseMultiplicative();
            while (true) {
                if (match("+")) {
                    Object right = parseMultiplicative();
                    left = left instanceof String || right instanceof String
                            ? str(left) + str(right) : num(left).add(num(right));
                } else if (match("-")) {
                    left = num(left).subtract(num(parseMultiplicative()));
                } else if (!text.startsWith("&&", nextPos()) && match("&")) {
                    left = str(left) + str(parseMultiplicative());
                } else {
                    return left;
                }
            }
        }

        Object parseMultiplicative() {
            Object left = parseUnary();
            while (true) {
                if (match("*")) {
                    left = num(left).multiply(num(parseUnary()));
                } else if (match("/")) {
                    BigDecimal divisor = num(parseUnary());
                    if (divisor.signum() == 0) {
                        throw new ArithmeticException("division by zero");
                    }
                    left = num(left).divide(divisor, 10, RoundingMode.HALF_UP).stripTrailingZeros();
                } else if (match("%")) {
                    left = num(left).remainder(num(parseUnary()));
                } else {
                    return left;
                }
            }
        }

        Object parseUnary() {
            if (match("-")) {
                return num(parseUnary()).negate();
            }
            if (match("+")) {
                return num(parseUnary());
            }
            if (match("!") || matchWord("NOT")) {
                return !truth(parseUnary());
            }
            return parsePrimary();
        }

        Object parsePrimary() {
            skipSpaces();
            if (pos >= text.length()) {
                throw new IllegalArgumentException("unexpected end of " + text);
            }
            char ch = text.charAt(pos);
            if (ch == '(') {
                pos++;
                Object value = parseExpression();
                expect(")");
                return value;
            }
            if (ch == '"' || ch == '\'') {
                int end = text.indexOf(ch, pos + 1);
                if (end < 0) {
                    throw new IllegalArgumentException("unclosed string in " + text);
                }
                String s = text.substring(pos + 1, end);
                pos = end + 1;
                return s;
            }
            if (Character.isDigit(ch) || ch == '.') {
                int start = pos;
                while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                    pos++;
                }
                return new BigDecimal(text.substring(start, pos));
            }
            if (isNameChar(ch)) {
                int start = pos;
                while (pos < text.length() && (isNameChar(text.charAt(pos)) || text.charAt(pos) == '.')) {
                    pos++;
                }
                String name = text.substring(start, pos);
                skipSpaces();
                if (pos < text.length() && text.charAt(pos) == '(') {
                    pos++;
                    return call(name, parseArguments());
                }
                String upper = name.toUpperCase(Locale.ROOT);
                if ("TRUE".equals(upper)) {
                    return Boolean.TRUE;
                }
                if ("FALSE".equals(upper)) {
                    return Boolean.FALSE;
                }
                if ("NULL".equals(upper)) {
                    return null;
                }
                return variable(name);
            }
            throw new IllegalArgumentException("unexpected '" + ch + "' in " + text);
        }

        List<Object> parseArguments() {
            List<Object> args = new ArrayList<>();
            skipSpaces();
            if (match(")")) {
                return args;
            }
            do {
                args.add(parseExpression());
            } while (match(","));
            expect(")");
            return args;
        }

        Object call(String name, List<Object> args) {
            switch (name.toUpperCase(Locale.ROOT)) {
                case "IF":
                case "IIF":
                    need(name, args, 2);
                    return truth(args.get(0)) ? args.get(1) : (args.size() > 2 ? args.get(2) : null);
                case "AND":
                    for (Object a : args) {
                        if (!truth(a)) {
                            return false;
                        }
                    }
                    return true;
                case "OR":
                    for (Object a : args) {
                        if (truth(a)) {
                            return true;
                        }
                    }
                    return false;
                case "NOT":
                    need(name, args, 1);
                    return !truth(args.get(0));
                case "ABS":
                    need(name, args, 1);
                    return num(args.get(0)).abs();
                case "ROUND":
                    need(name, args, 1);
                    int scale = args.size() > 1 ? num(args.get(1)).intValue() : 0;
                    return num(args.get(0)).setScale(scale, RoundingMode.HALF_UP);
                case "SUM":
                    BigDecimal sum = BigDecimal.ZERO;
                    for (Object a : args) {
                        sum = sum.add(num(a));
                    }
                    return sum;
                case "MAX":
                case "MIN":
                    need(name, args, 1);
                    BigDecimal best = num(args.get(0));
                    for (Object a : args) {
                        BigDecimal n = num(a);
                        boolean max = "MAX".equalsIgnoreCase(name);
                        if (max ? n.compareTo(best) > 0 : n.compareTo(best) < 0) {
                            best = n;
                        }
                    }
                    return best;
                case "ISNULL":
                    need(name, args, 1);
                    return args.get(0) == null || "".equals(args.get(0));
                default:
                    throw new IllegalArgumentException("unknown function " + name);
            }
        }

        Object variable(String name) {
            if (variables != null && variables.containsKey(name)) {
                return normalize(variables.get(name));
            }
            int dot = name.indexOf('.');
            if (dot > 0 && variables != null) {
                Object holder = variables.get(name.substring(0, dot));
                if (holder instanceof DynamicObject) {
                    return normalize(((DynamicObject) holder).get(name.substring(dot + 1)));
                }
            }
            throw new IllegalArgumentException("unknown variable " + name);
        }

        static Object normalize(Object value) {
            if (value instanceof BigDecimal) {
                return value;
            }
            if (value instanceof Number) {
                return new BigDecimal(value.toString());
            }
            if (value instanceof DynamicObject) {
                return ((DynamicObject) value).getPkValue();
            }
            return value;
        }

        static void need(String name, List<Object> args, int count) {
            if (args.size() < count) {
                throw new IllegalArgumentException(name + " needs " + count + " argument(s)");
            }
        }

        static BigDecimal num(Object value) {
            value = normalize(value);
            if (value == null || "".equals(value)) {
                return BigDecimal.ZERO;
            }
            if (value instanceof BigDecimal) {
                return (BigDecimal) value;
            }
            if (value instanceof Boolean) {
                return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
            }
            return new BigDecimal(value.toString().trim());
        }

        static String str(Object value) {
            value = normalize(value);
            if (value == null) {
                return "";
            }
            return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
        }

        static boolean truth(Object value) {
            value = normalize(value);
            if (value == null) {
                return false;
            }
            if (value instanceof Boolean) {
                return (Boolean) value;
            }
            if (value instanceof BigDecimal) {
                return ((BigDecimal) value).signum() != 0;
            }
            String s = value.toString();
            return !s.isEmpty() && !"false".equalsIgnoreCase(s) && !"0".equals(s);
        }

        static int compare(Object left, Object right) {
            left = normalize(left);
            right = normalize(right);
            if (left instanceof Date && right instanceof Date) {
                return ((Date) left).compareTo((Date) right);
            }
            if (left instanceof BigDecimal || right instanceof BigDecimal || left instanceof Boolean || right instanceof Boolean) {
                try {
                    return num(left).compareTo(num(right));
                } catch (NumberFormatException e) {
                    return str(left).compareTo(str(right));
                }
            }
            return str(left).compareTo(str(right));
        }

        static boolean isNameChar(char ch) {
            return Character.isLetterOrDigit(ch) || ch == '_' || ch == '$';
        }

        int nextPos() {
            skipSpaces();
            return pos;
        }

        void skipSpaces() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        boolean match(String token) {
            skipSpaces();
            if (text.startsWith(token, pos)) {
                pos += token.length();
                return true;
            }
            return false;
        }

        boolean matchWord(String word) {
            skipSpaces();
            int end = pos + word.length();
            if (end <= text.length() && text.substring(pos, end).equalsIgnoreCase(word)
                    && (end == text.length() || !isNameChar(text.charAt(end))) && !nextIsCall(end)) {
                pos = end;
                return true;
            }
            return false;
        }

        boolean nextIsCall(int from) {
            int i = from;
            while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
                i++;
            }
            return i < text.length() && text.charAt(i) == '(';
        }

        void expect(String token) {
            if (!match(token)) {
                throw new IllegalArgumentException("expected '" + token + "' at " + pos + " in " + text);
            }
        }
    }
}
