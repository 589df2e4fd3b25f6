// Stand-in for the maker's scm common module: price and amount formulas with a discount percent (HALF_UP rounding).
package kd.scm.common.util.cal;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class CalculateUtils {

    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    /** amount / (qty * (1 - dctRate/100)); 0 when that divisor is 0. */
    public static BigDecimal calPrice(BigDecimal amount, BigDecimal qty, BigDecimal dctRate, int scale) {
        BigDecimal divisor = qty.multiply(discountFactor(dctRate));
        if (divisor.signum() == 0) {
            return BigDecimal.ZERO.setScale(scale);
        }
        return amount.divide(divisor, scale, RoundingMode.HALF_UP);
    }

    /** qty * taxPrice * (1 - dctRate/100). */
    public static BigDecimal calTaxAmountByDiscountPercent(BigDecimal qty, BigDecimal taxPrice, BigDecimal dctRate,
            int scale) {
        return calAmountByDiscountPercent(qty, taxPrice, dctRate, scale);
    }

    /** qty * price * (1 - dctRate/100). */
    public static BigDecimal calAmountByDiscountPercent(BigDecimal qty, BigDecimal price, BigDecimal dctRate,
            int scale) {
        return qty.multiply(price).multiply(discountFactor(dctRate)).setScale(scale, RoundingMode.HALF_UP);
    }

    /** amount + tax. */
    public static BigDecimal calTaxAmount(BigDecimal amount, BigDecimal tax, int scale) {
        return amount.add(tax).setScale(scale, RoundingMode.HALF_UP);
    }

    /** taxAmount - tax. */
    public static BigDecimal calAmountInTax(BigDecimal taxAmount, BigDecimal tax, int scale) {
        return taxAmount.subtract(tax).setScale(scale, RoundingMode.HALF_UP);
    }

    private static BigDecimal discountFactor(BigDecimal dctRate) {
        return BigDecimal.ONE.subtract(dctRate.divide(HUNDRED));
    }
}
