/*
 * Evaluates arithmetic formulas for spreadsheet cells using BigDecimal. resolveExpression chooses
 * the text to run: the CRFormula expression when there is one, otherwise the raw formula.
 * extractFieldRefs lists the field aliases whose values the caller must supply, and evaluate runs
 * a new recursive-descent Parser over the text with those values. The Parser's only state is its
 * cursor pos. Each parse method advances it, and evaluate reads it afterwards to reject leftover
 * text. Because each call gets its own Parser, one evaluation never affects another.
 */
package kd.scm.pds.common.spread;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRFormula;

/**
 * 表格公式求值：解析四则运算表达式（+ - * / 括号、一元负号、数字、字段别名）。
 * <p>
 * 空值字段按 0 计算；除法保留 10 位小数（四舍五入）；除数为 0、语法错误或函数调用时抛出异常。
 */
public final class PdsFormulaEvaluator {

    /** 除法结果保留的小数位 */
    private static final int DIVIDE_SCALE = 10;

    private PdsFormulaEvaluator() {
    }

    /**
     * 确定要计算的表达式：有标准化公式（CRFormula 的 JSON）时取其表达式，否则取原始公式。
     *
     * @param calcformulaTag 标准化公式 JSON
     * @param formula        原始公式
     * @return 表达式，均为空时返回 null
     */
    public static String resolveExpression(String calcformulaTag, String formula) {
        // A tag whose expression is null or blank falls through to the raw formula, and when both
        // are blank the result is null.
        if (calcformulaTag != null && !calcformulaTag.trim().isEmpty()) {
            CRFormula crFormula = SerializationUtils.fromJsonString(calcformulaTag, CRFormula.class);
            String expression = crFormula == null ? null : crFormula.getExpression();
            if (expression != null && !expression.trim().isEmpty()) {
                return expression.trim();
            }
        }
        if (formula == null || formula.trim().isEmpty()) {
            return null;
        }
        return formula.trim();
    }

    /**
     * 提取表达式中引用的字段别名（标识符），不含数字和函数名（其后紧跟左括号的标识符）。
     *
     * @param expr 表达式
     * @return 按出现顺序的字段别名
     */
    public static Set<String> extractFieldRefs(String expr) {
        // The LinkedHashSet drops repeats and keeps first-seen order, so "a + b * a" gives [a, b].
        Set<String> refs = new LinkedHashSet<>();
        if (expr == null) {
            return refs;
        }
        int i = 0;
        int len = expr.length();
        while (i < len) {
            char c = expr.charAt(i);
            if (isIdentStart(c)) {
                int start = i;
                // Identifier characters include '.', so "entry.qty" is read as one alias.
                while (i < len && isIdentPart(expr.charAt(i))) {
                    i++;
                }
                String name = expr.substring(start, i);
                int j = i;
                // Spaces are skipped before testing for '(', so "round (x)" is also treated as a
                // call; "round(x) + y" therefore gives [x, y].
                while (j < len && Character.isWhitespace(expr.charAt(j))) {
                    j++;
                }
                if (j >= len || expr.charAt(j) != '(') {
                    refs.add(name);
                }
            } else if (Character.isDigit(c) || c == '.') {
                // 数字字面量（含其中的字母，如科学计数法）整体跳过
                while (i < len && (Character.isLetterOrDigit(expr.charAt(i)) || expr.charAt(i) == '.')) {
                    i++;
                }
            } else {
                // Operators, brackets and any other characters are stepped over one at a time.
                i++;
            }
        }
        return refs;
    }

    /**
     * 计算表达式
     *
     * @param expr   表达式
     * @param values 字段别名对应的值，空值按 0
     * @return 计算结果
     */
    public static BigDecimal evaluate(String expr, Map<String, BigDecimal> values) {
        // Null, empty or all-space input fails before any parsing starts.
        if (expr == null || expr.trim().isEmpty()) {
            throw new IllegalArgumentException("empty expression");
        }
        Parser parser = new Parser(expr, values);
        BigDecimal result = parser.parseExpression();
        parser.skipSpaces();
        // Text left over after a complete expression is an error: for "1 2" parsing stops with pos
        // at 2 and throws "unexpected '2' at 2".
        if (parser.pos < expr.length()) {
            throw new IllegalArgumentException("unexpected '" + expr.charAt(parser.pos) + "' at " + parser.pos);
        }
        return result;
    }

    private static boolean isIdentStart(char c) {
        return Character.isLetter(c) || c == '_' || c == '$';
    }

    private static boolean isIdentPart(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '.';
    }

    /**
     * 递归下降解析：expression = term {(+|-) term}; term = factor {(*|/) factor};
     * factor = [-|+] factor | number | identifier | ( expression )
     */
    private static final class Parser {
        private final String expr;
        private final Map<String, BigDecimal> values;
        private int pos;

        Parser(String expr, Map<String, BigDecimal> values) {
            this.expr = expr;
            this.values = values;
        }

        /**
         * This is the lowest precedence level and it is left-associative, so "5-2-1" is (5-2)-1 =
         * 2.
         */
        BigDecimal parseExpression() {
            BigDecimal result = parseTerm();
            while (true) {
                skipSpaces();
                if (eat('+')) {
                    result = result.add(parseTerm());
                } else if (eat('-')) {
                    result = result.subtract(parseTerm());
                } else {
                    return result;
                }
            }
        }

        BigDecimal parseTerm() {
            BigDecimal result = parseFactor();
            while (true) {
                skipSpaces();
                if (eat('*')) {
                    result = result.multiply(parseFactor());
                } else if (eat('/')) {
                    // "1/3" gives 0.3333333333 and "2/3" gives 0.6666666667 (ten places, HALF_UP);
                    // a divisor field with no value reads as zero and so throws.
                    BigDecimal divisor = parseFactor();
                    if (divisor.signum() == 0) {
                        throw new ArithmeticException("division by zero");
                    }
                    result = result.divide(divisor, DIVIDE_SCALE, RoundingMode.HALF_UP);
                } else {
                    return result;
                }
            }
        }

        BigDecimal parseFactor() {
            skipSpaces();
            // A unary sign recurses into another factor, so it binds tighter than * and /: "-2*3"
            // is (-2)*3 = -6, and "2--3" is 2-(-3) = 5.
            if (eat('-')) {
                return parseFactor().negate();
            }
            if (eat('+')) {
                return parseFactor();
            }
            if (eat('(')) {
                BigDecimal inner = parseExpression();
                // eat does not skip spaces itself, so spaces before ')' must be skipped here.
                skipSpaces();
                if (!eat(')')) {
                    throw new IllegalArgumentException("missing ')' at " + pos);
                }
                return inner;
            }
            if (pos >= expr.length()) {
                throw new IllegalArgumentException("unexpected end of expression");
            }
            char c = expr.charAt(pos);
            if (Character.isDigit(c) || c == '.') {
                int start = pos;
                // Only digits and dots are consumed here, and the text is converted with new
                // BigDecimal, which throws NumberFormatException for text such as "1.2.3".
                while (pos < expr.length() && (Character.isDigit(expr.charAt(pos)) || expr.charAt(pos) == '.')) {
                    pos++;
                }
                return new BigDecimal(expr.substring(start, pos));
            }
            if (isIdentStart(c)) {
                int start = pos;
                while (pos < expr.length() && isIdentPart(expr.charAt(pos))) {
                    pos++;
                }
                String name = expr.substring(start, pos);
                // Spaces are skipped before the '(' check so "max (a)" is also rejected as a
                // function; the cursor stays past the spaces, and callers skip spaces next anyway.
                skipSpaces();
                if (pos < expr.length() && expr.charAt(pos) == '(') {
                    throw new IllegalArgumentException("unsupported function: " + name);
                }
                // A null map or an absent alias counts as zero, so "a+1" with an empty map gives
                // 1.
                BigDecimal value = values == null ? null : values.get(name);
                return value == null ? BigDecimal.ZERO : value;
            }
            throw new IllegalArgumentException("unexpected '" + c + "' at " + pos);
        }

        /**
         * Consumes c only when it sits exactly at pos, with no space skipping.
         */
        boolean eat(char c) {
            if (pos < expr.length() && expr.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        void skipSpaces() {
            while (pos < expr.length() && Character.isWhitespace(expr.charAt(pos))) {
                pos++;
            }
        }
    }
}
