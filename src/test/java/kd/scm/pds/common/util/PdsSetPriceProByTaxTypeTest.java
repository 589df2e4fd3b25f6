/*
 * Checks how PdsCommonUtils.setPriceProByTaxType shows, hides, enables and locks the price and
 * amount fields of a src_purlist_stand view for different tax-type and tiered-pricing arguments.
 * The first test expects the tax-inclusive tiered fields shown and editable while the net prices
 * are locked. The second expects tiered fields hidden and a field locked beforehand left as it
 * was.
 */
package kd.scm.pds.common.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.scm.pds.common.testsupport.StandInTest;

class PdsSetPriceProByTaxTypeTest extends StandInTest {

    @Test
    void tieredTaxInclusiveQuoteShowsTieredTaxFieldsAndLocksNetPrices() {
        FormView view = new FormView("src_purlist_stand");
        // With these arguments the tax-inclusive fields (taxamount, tieredtaxprice) stay editable,
        // and the net ones (price, amount, tieredprice) are locked.
        PdsCommonUtils.setPriceProByTaxType("1", "2", view, false, true);

        assertTrue(view.isVisible("tieredtaxprice"));
        assertTrue(view.isVisible("tieredtaxamount"));
        assertFalse(view.isVisible("tieredprice"));
        assertFalse(view.isVisible("maxamount"));
        assertTrue(view.isVisible("maxtaxamount"));
        assertTrue(view.isEnable("taxamount"));
        assertTrue(view.isEnable("tieredtaxprice"));
        assertFalse(view.isEnable("price"));
        assertFalse(view.isEnable("amount"));
        assertFalse(view.isEnable("tieredprice"));
    }

    @Test
    void singleNetPriceVieKeepsTieredHiddenAndRequestedFieldsUntouchedWhenNotChanged() {
        FormView view = new FormView("src_purlist_stand");
        // price is locked before the call, so the assertion below shows the call leaves it locked.
        view.setEnable(false, -1, "price");
        PdsCommonUtils.setPriceProByTaxType(null, null, view, true, false);

        assertFalse(view.isVisible("tieredprice"));
        assertFalse(view.isVisible("maxtaxprice"));
        assertTrue(view.isVisible("maxprice"));
        assertFalse(view.isEnable("price"));
        assertFalse(view.isEnable("taxprice"));
        assertFalse(view.isEnable("tieredprice"));
    }
}
