// Stand-in for the maker's scm common module: price, discount, tax and amount recalculation of the current entry row and the header totals.
package kd.scm.common.util.cal;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;

/**
 * Entry fields: qty, price, taxprice, taxrate (percent), tax, amount, taxamount, dctrate (percent), dctamount,
 * actprice, acttaxprice. Header: taxtype ("2" = prices without tax, otherwise with tax), currency and the totals
 * sumqty, sumamount, sumtaxamount, sumtax. Fields the entity lacks are not written.
 */
public class CalImpl implements ICal {

    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);
    private static final String TAXRATE = "taxrate";
    private static final String ACTPRICE = "actprice";
    private static final String ACTTAXPRICE = "acttaxprice";
    private static final int RATE_SCALE = 6;

    private boolean needChange = true;

    /** Recalculates the current row after propertyName changed, then the header totals. */
    @Override
    public void proChanged(IDataModel model, String entryKey, String propertyName) {
        if (!needChange || model.getEntryCurrentRowIndex(entryKey) < 0) {
            return;
        }
        needChange = false;
        try {
            boolean containTax = isContainTax(getHeadStringValue(model, getTAXTYPE()));
            if (getQTY().equals(propertyName) || getDISCOUNTRATE().equals(propertyName)) {
                calRow(model, entryKey);
            } else if (getPRICE().equals(propertyName)) {
                calEntryTaxPriceByPrice(model, entryKey);
                calRow(model, entryKey);
            } else if (getTAXPRICE().equals(propertyName)) {
                calEntryPriceByTaxPrice(model, entryKey);
                calRow(model, entryKey);
            } else if (TAXRATE.equals(propertyName)) {
                if (containTax) {
                    calEntryPriceByTaxPrice(model, entryKey);
                } else {
                    calEntryTaxPriceByPrice(model, entryKey);
                }
                calRow(model, entryKey);
            } else if (getDISCOUNTAMOUNT().equals(propertyName)) {
                calEntryDiscountRate(model, entryKey);
                calRow(model, entryKey);
            } else if (getAMOUNT().equals(propertyName)) {
                calEntryPriceByAmountValue(model, entryKey);
                calEntryTaxPriceByPrice(model, entryKey);
                calRow(model, entryKey);
            } else if (getTAXAMOUNT().equals(propertyName)) {
                calEntryTaxPriceByTaxAmount(model, entryKey);
                calEntryPriceByTaxPrice(model, entryKey);
                calRow(model, entryKey);
            }
        } finally {
            needChange = true;
        }
    }

    /** Off while values are being set, so a re-entrant proChanged does nothing. */
    public void needChange(boolean needChange) {
        this.needChange = needChange;
    }

    /** Row amounts from qty and unit prices: with tax the tax amount leads, without tax the amount leads. */
    private void calRow(IDataModel model, String entryKey) {
        calEntryDiscountAmount(model, entryKey);
        if (isContainTax(getHeadStringValue(model, getTAXTYPE()))) {
            calEntryTaxAmount(model, entryKey);
            calEntryTax(model, entryKey);
            calEntryAmount(model, entryKey);
        } else {
            calEntryAmount(model, entryKey);
            calEntryTax(model, entryKey);
            calEntryTaxAmount(model, entryKey);
        }
        calEntryActualPrice(model, entryKey);
        calEntryActualTaxPrice(model, entryKey);
        calSum(model, entryKey);
    }

    /** taxprice = taxamount / (qty * (1 - dctrate/100)). */
    public void calEntryTaxPriceByTaxAmount(IDataModel model, String entryKey) {
        int row = model.getEntryCurrentRowIndex(entryKey);
        BigDecimal taxPrice = CalculateUtils.calPrice(getEntryBigDecimalValue(model, row, getTAXAMOUNT()),
                getEntryBigDecimalValue(model, row, getQTY()), getEntryBigDecimalValue(model, row, getDISCOUNTRATE()),
                getPricePrecision(model, entryKey));
        setEntryValue(model, entryKey, row, getTAXPRICE(), taxPrice);
    }

    /** price = taxprice / (1 + taxrate/100). */
    public void calEntryPriceByTaxPrice(IDataModel model, String entryKey) {
        int row = model.getEntryCurrentRowIndex(entryKey);
        BigDecimal price = getEntryBigDecimalValue(model, row, getTAXPRICE())
                .divide(taxFactor(model, row), getPricePrecision(model, entryKey), RoundingMode.HALF_UP);
        setEntryValue(model, entryKey, row, getPRICE(), price);
    }

    /** taxprice = price * (1 + taxrate/100). */
    private void calEntryTaxPriceByPrice(IDataModel model, String entryKey) {
        int row = model.getEntryCurrentRowIndex(entryKey);
        BigDecimal taxPrice = getEntryBigDecimalValue(model, row, getPRICE()).multiply(taxFactor(model, row))
                .setScale(getPricePrecision(model, entryKey), RoundingMode.HALF_UP);
        setEntryValue(model, entryKey, row, getTAXPRICE(), taxPrice);
    }

    /** price = amount / (qty * (1 - dctrate/100)). */
    private void calEntryPriceByAmountValue(IDataModel model, String entryKey) {
        int row = model.getEntryCurrentRowIndex(entryKey);
        BigDecimal price = CalculateUtils.calPrice(getEntryBigDecimalValue(model, row, getAMOUNT()),
                getEntryBigDecimalValue(model, row, getQTY()), getEntryBigDecimalValue(model, row, getDISCOUNTRATE()),
                getPricePrecision(model, entryKey));
        setEntryValue(model, entryKey, row, getPRICE(), price);
    }

    /** dctrate = dctamount / (qty * unit price) * 100, the unit price with or without tax as the tax type says. */
    public void calEntryDiscountRate(IDataModel model, String entryKey) {
        int row = model.getEntryCurrentRowIndex(entryKey);
        BigDecimal gross = getEntryBigDecimalValue(model, row, getQTY()).multiply(unitPrice(model, row));
        BigDecimal rate = gross.signum() == 0 ? BigDecimal.ZERO
                : getEntryBigDecimalValue(model, row, getDISCOUNTAMOUNT()).multiply(HUNDRED)
                        .divide(gross, RATE_SCALE, RoundingMode.HALF_UP);
        setEntryValue(model, entryKey, row, getDISCOUNTRATE(), rate);
    }

    /** dctamount = qty * unit price * dctrate/100. */
    public void calEntryDiscountAmount(IDataModel model, String entryKey) {
        int row = model.getEntryCurrentRowIndex(entryKey);
        BigDecimal amount = getEntryBigDecimalValue(model, row, getQTY()).multiply(unitPrice(model, row))
                .multiply(getEntryBigDecimalValue(model, row, getDISCOUNTRATE())).divide(HUNDRED)
                .setScale(getAmtPrecision(model, entryKey), RoundingMode.HALF_UP);
        setEntryValue(model, entryKey, row, getDISCOUNTAMOUNT(), amount);
    }

    /** With tax: taxamount * rate / (100 + rate); without: amount * rate / 100. */
    public void calEntryTax(IDataModel model, String entryKey) {
        int row = model.getEntryCurrentRowIndex(entryKey);
        BigDecimal rate = getEntryBigDecimalValue(model, row, TAXRATE);
        int scale = getAmtPrecision(model, entryKey);
        BigDecimal tax;
        if (isContainTax(getHeadStringValue(model, getTAXTYPE()))) {
            tax = getEntryBigDecimalValue(model, row, getTAXAMOUNT()).multiply(rate)
                    .divide(HUNDRED.add(rate), scale, RoundingMode.HALF_UP);
        } else {
            tax = getEntryBigDecimalValue(model, row, getAMOUNT()).multiply(rate).divide(HUNDRED)
                    .setScale(scale, RoundingMode.HALF_UP);
        }
        setEntryValue(model, entryKey, row, getTAX(), tax);
    }

    /** With tax: qty * taxprice * (1 - dctrate/100); without: amount + tax. */
    public void calEntryTaxAmount(IDataModel model, String entryKey) {
        int row = model.getEntryCurrentRowIndex(entryKey);
        int scale = getAmtPrecision(model, entryKey);
        BigDecimal taxAmount;
        if (isContainTax(getHeadStringValue(model, getTAXTYPE()))) {
            taxAmount = CalculateUtils.calTaxAmountByDiscountPercent(getEntryBigDecimalValue(model, row, getQTY()),
                    getEntryBigDecimalValue(model, row, getTAXPRICE()),
                    getEntryBigDecimalValue(model, row, getDISCOUNTRATE()), scale);
        } else {
            taxAmount = CalculateUtils.calTaxAmount(getEntryBigDecimalValue(model, row, getAMOUNT()),
                    getEntryBigDecimalValue(model, row, getTAX()), scale);
        }
        setEntryValue(model, entryKey, row, getTAXAMOUNT(), taxAmount);
    }

    /** With tax: taxamount - tax; without: qty * price * (1 - dctrate/100). */
    public void calEntryAmount(IDataModel model, String entryKey) {
        int row = model.getEntryCurrentRowIndex(entryKey);
        int scale = getAmtPrecision(model, entryKey);
        BigDecimal amount;
        if (isContainTax(getHeadStringValue(model, getTAXTYPE()))) {
            amount = CalculateUtils.calAmountInTax(getEntryBigDecimalValue(model, row, getTAXAMOUNT()),
                    getEntryBigDecimalValue(model, row, getTAX()), scale);
        } else {
            amount = CalculateUtils.calAmountByDiscountPercent(getEntryBigDecimalValue(model, row, getQTY()),
                    getEntryBigDecimalValue(model, row, getPRICE()),
                    getEntryBigDecimalValue(model, row, getDISCOUNTRATE()), scale);
        }
        setEntryValue(model, entryKey, row, getAMOUNT(), amount);
    }

    /** actprice = price * (1 - dctrate/100). */
    public void calEntryActualPrice(IDataModel model, String entryKey) {
        calActual(model, entryKey, getPRICE(), ACTPRICE);
    }

    /** acttaxprice = taxprice * (1 - dctrate/100). */
    public void calEntryActualTaxPrice(IDataModel model, String entryKey) {
        calActual(model, entryKey, getTAXPRICE(), ACTTAXPRICE);
    }

    private void calActual(IDataModel model, String entryKey, String priceField, String actualField) {
        int row = model.getEntryCurrentRowIndex(entryKey);
        BigDecimal actual = CalculateUtils.calAmountByDiscountPercent(BigDecimal.ONE,
                getEntryBigDecimalValue(model, row, priceField), getEntryBigDecimalValue(model, row, getDISCOUNTRATE()),
                getPricePrecision(model, entryKey));
        setEntryValue(model, entryKey, row, actualField, actual);
    }

    public void calSumAmount(IDataModel model, String entryKey) {
        calSumOf(model, entryKey, getAMOUNT(), "sumamount");
    }

    public void calSumTaxAmount(IDataModel model, String entryKey) {
        calSumOf(model, entryKey, getTAXAMOUNT(), "sumtaxamount");
    }

    public void calSumTax(IDataModel model, String entryKey) {
        calSumOf(model, entryKey, getTAX(), "sumtax");
    }

    public void calSumQty(IDataModel model, String entryKey) {
        calSumOf(model, entryKey, getQTY(), "sumqty");
    }

    private void calSumOf(IDataModel model, String entryKey, String field, String sumField) {
        if (!model.getDataEntityType().getProperties().containsKey(sumField)) {
            return;
        }
        BigDecimal sum = BigDecimal.ZERO;
        for (int row = 0, count = model.getEntryRowCount(entryKey); row < count; row++) {
            sum = sum.add(getEntryBigDecimalValue(model, row, field));
        }
        model.setValue(sumField, sum);
    }

    protected void calSum(IDataModel model, String entryKey) {
        calSumAmount(model, entryKey);
        calSumTaxAmount(model, entryKey);
        calSumTax(model, entryKey);
        calSumQty(model, entryKey);
    }

    /** The header currency's amount precision, 2 without a currency. */
    protected int getAmtPrecision(IDataModel model, String entryKey) {
        DynamicObject currency = headCurrency(model);
        return currency == null ? 2 : currency.getInt("amtprecision");
    }

    /** The header currency's price precision, 4 without a currency. */
    protected int getPricePrecision(IDataModel model, String entryKey) {
        DynamicObject currency = headCurrency(model);
        return currency == null ? 4 : currency.getInt("priceprecision");
    }

    private static DynamicObject headCurrency(IDataModel model) {
        if (!model.getDataEntityType().getProperties().containsKey("currency")) {
            return null;
        }
        Object currency = model.getValue("currency");
        return currency instanceof DynamicObject ? (DynamicObject) currency : null;
    }

    private BigDecimal unitPrice(IDataModel model, int row) {
        boolean containTax = isContainTax(getHeadStringValue(model, getTAXTYPE()));
        return getEntryBigDecimalValue(model, row, containTax ? getTAXPRICE() : getPRICE());
    }

    private BigDecimal taxFactor(IDataModel model, int row) {
        return BigDecimal.ONE.add(getEntryBigDecimalValue(model, row, TAXRATE).divide(HUNDRED));
    }

    private static void setEntryValue(IDataModel model, String entryKey, int row, String field, Object value) {
        EntityType entryType = model.getDataEntityType().getAllEntities().get(entryKey);
        if (entryType != null && entryType.getProperties().containsKey(field)) {
            model.setValue(field, value, row);
        }
    }

    public String getHeadStringValue(IDataModel model, String field) {
        Object value = model.getDataEntityType().getProperties().containsKey(field) ? model.getValue(field) : null;
        return value == null ? "" : value.toString();
    }

    /** The row's value as a BigDecimal, 0 when empty. */
    public BigDecimal getEntryBigDecimalValue(IDataModel model, int row, String field) {
        Object value = getEntryObject(model, row, field);
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number || (value instanceof String && !((String) value).trim().isEmpty())) {
            return new BigDecimal(value.toString().trim());
        }
        return BigDecimal.ZERO;
    }

    /** The row's value, null when the entity has no such field. */
    public Object getEntryObject(IDataModel model, int row, String field) {
        return model.getDataEntityType().findProperty(field) == null ? null : model.getValue(field, row);
    }

    /** Tax type "2" means prices without tax; "1", "3" and others mean prices with tax. */
    public boolean isContainTax(String taxtype) {
        return !"2".equals(taxtype);
    }

    public String getTAXTYPE() {
        return "taxtype";
    }

    public String getPRICE() {
        return "price";
    }

    public String getTAXPRICE() {
        return "taxprice";
    }

    public String getAMOUNT() {
        return "amount";
    }

    public String getTAXAMOUNT() {
        return "taxamount";
    }

    public String getTAX() {
        return "tax";
    }

    public String getQTY() {
        return "qty";
    }

    public String getDISCOUNTRATE() {
        return "dctrate";
    }

    public String getDISCOUNTAMOUNT() {
        return "dctamount";
    }
}
