/*
 * Checks how SrcCalImpl recalculates a single src_purlist_stand quote row and the bill totals
 * after a field change. The row has 13 percent tax, and amounts are rounded to the row currency's
 * amtprecision. A taxprice change derives the net price. A price_uom change divides the net
 * amount. A new currency re-rounds the row, and an edited tax amount is spread back into the
 * prices. Assertions that use equals pin the scale as well as the value.
 */
package kd.scm.pds.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;
import kd.scm.pds.common.testsupport.StandInTest;

class SrcCalImplTest extends StandInTest {

    /**
     * Saves a fresh currency on each call, with 2 decimal places unless replaced, and fills row 0
     * with quantity, 13 percent tax rate, net price and tax-inclusive price, with taxtype set on
     * the header.
     */
    private static IDataModel quoteLine(String taxType, String qty, String price, String taxPrice) {
        DynamicObject currency = saved("bd_currency", "number", "CNY", "amtprecision", 2);
        IDataModel model = new FormView("src_purlist_stand").getModel();
        model.setValue("taxtype", taxType);
        model.createNewEntryRow("entryentity");
        model.setValue("currency", currency, 0);
        model.setValue("qty", new BigDecimal(qty), 0);
        model.setValue("taxrate", new BigDecimal("13"), 0);
        model.setValue("price", new BigDecimal(price), 0);
        model.setValue("taxprice", new BigDecimal(taxPrice), 0);
        return model;
    }

    private static BigDecimal value(IDataModel model, String field) {
        return (BigDecimal) model.getValue(field, 0);
    }

    @Test
    void taxPriceChangeRecalculatesRowAndTotals() {
        IDataModel model = quoteLine("1", "10", "0", "11.3");
        new SrcCalImpl().proChanged(model, "entryentity", "taxprice");

        // The net price is 11.3 / 1.13 = 10, kept at 10 decimal places, while the amounts take the
        // currency's 2 places.
        assertEquals(0, new BigDecimal("10").compareTo(value(model, "price")));
        assertEquals(10, value(model, "price").scale());
        // The tax amount is 10 × 11.3 = 113.00, the net amount is 100.00 and the tax is the 13.00
        // difference, and both header totals are refreshed from the row.
        assertEquals(new BigDecimal("113.00"), value(model, "taxamount"));
        assertEquals(new BigDecimal("13.00"), value(model, "tax"));
        assertEquals(new BigDecimal("100.00"), value(model, "amount"));
        assertEquals(0, new BigDecimal("113").compareTo((BigDecimal) model.getValue("sumtaxamount")));
        assertEquals(0, new BigDecimal("10").compareTo((BigDecimal) model.getValue("sumqty")));
    }

    @Test
    void priceUnitDividesNetAmountOfNetPricedLine() {
        IDataModel model = quoteLine("2", "10", "50", "0");
        model.setValue("price_uom", new BigDecimal("100"), 0);
        new SrcCalImpl().proChanged(model, "entryentity", "price_uom");

        // Under tax type 2 the net amount is 10 × 50 / 100 = 5.00, the tax is 5 × 0.13 = 0.65, and
        // the tax amount is 5.65.
        assertEquals(new BigDecimal("5.00"), value(model, "amount"));
        assertEquals(new BigDecimal("0.65"), value(model, "tax"));
        assertEquals(new BigDecimal("5.65"), value(model, "taxamount"));
        assertEquals(0, new BigDecimal("5.65").compareTo((BigDecimal) model.getValue("sumtaxamount")));
    }

    @Test
    void newCurrencyRoundsTheRowAndAnEditedTaxAmountGivesThePrices() {
        IDataModel model = quoteLine("1", "3", "0", "1.13");
        model.setValue("currency", saved("bd_currency", "number", "JPY", "amtprecision", 0), 0);
        new SrcCalImpl().proChanged(model, "entryentity", "currency");
        // JPY has 0 decimal places, so the tax amount 3 × 1.13 = 3.39 becomes 3 and its 0.39 tax
        // becomes 0.
        assertEquals(new BigDecimal("3"), value(model, "taxamount"));
        assertEquals(new BigDecimal("0"), value(model, "tax"));

        model.setValue("taxamount", new BigDecimal("6"), 0);
        new SrcCalImpl().calByEntryTaxAmountChange(model, "entryentity");
        // An edited tax amount of 6 over quantity 3 gives a tax price of 2. The net amount 6 /
        // 1.13 ≈ 5.31 rounds to 5, and the tax is 1, so the two add up to 6.
        assertEquals(0, new BigDecimal("2").compareTo(value(model, "taxprice")));
        assertEquals(new BigDecimal("1"), value(model, "tax"));
        assertEquals(new BigDecimal("5"), value(model, "amount"));
        assertEquals(0, new BigDecimal("5").compareTo((BigDecimal) model.getValue("sumamount")));
    }
}
