/*
 * Verifies exchange-rate lookup and local-amount conversion. An org is linked to a company whose
 * accounting info names a rate table and a base currency, and the rates are registered per table
 * and currency pair. getExchangeRate, setExchangeRate and updateExchangeRate read through that
 * chain into a caller-owned cache map. calcLocalValue and setCalcLocalValue then turn row amounts
 * into local money by quotation and currency precision.
 */
package kd.scm.pds.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scm.pds.common.testsupport.StandInTest;

/** Currency, exchange rate and local amounts (SrcExchangeRateUtils, SrcCurrencyUtil). */
class SrcExchangeRateUtilsTest extends StandInTest {

    @Test
    void rateIsLookedUpFromTheOrgsTableCachedAndUsedForLocalAmounts() {
        DynamicObject usd = saved("bd_currency", "number", "USD", "name", "USD", "amtprecision", 2);
        DynamicObject cny = saved("bd_currency", "number", "CNY", "name", "CNY", "amtprecision", 2);
        DynamicObject table = saved("bd_exratetable", "number", "T1");
        DynamicObject org = saved("bos_org", "number", "O1");
        // The org maps to company 900, whose accounting info names table T1 and CNY as base
        // currency; USD to CNY is 7 with the last flag false.
        OrgUnitServiceHelper.putCompany(org.getLong("id"), 900L);
        BaseDataServiceHelper.putBaseAccountingInfo(900L, table.getLong("id"), cny.getLong("id"));
        BaseDataServiceHelper.putExchangeRate(table.getLong("id"), usd.getLong("id"), cny.getLong("id"), null,
                new BigDecimal("7"), false);

        DynamicObject row = create("src_purlistf7", "org", org, "currency", usd, "loccurr", cny,
                "amount", new BigDecimal("100"), "price", new BigDecimal("3"));
        Map<String, Object> cache = new HashMap<>();
        StringBuilder msg = new StringBuilder();
        // The rate comes from the org's table, which is written back onto the row as exratetable.
        // It is stored in the cache under "table|from|to|exrate", and msg stays empty when a rate
        // exists.
        Map<String, Object> rate = SrcExchangeRateUtils.getExchangeRate(row, msg, cache);

        assertEquals(new BigDecimal("7"), rate.get("exrate"));
        assertEquals("0", rate.get("quotation"));
        assertEquals(table.getLong("id"), row.getLong("exratetable_id"));
        String key = table.getLong("id") + "|" + usd.getLong("id") + "|" + cny.getLong("id");
        assertEquals(new BigDecimal("7"), cache.get(key + "|exrate"));
        assertEquals(0, msg.length());

        // Quotation "0" multiplies: 100 × 7 = 700, rounded to amtprecision 2 as 700.00. For price,
        // 3 × 7 comes back at scale 10 instead. Quotation "1" divides: 100 / 7 = 14.2857…, giving
        // 14.29.
        SrcExchangeRateUtils.setCalcLocalValue(row, "amount", "locamount", "amtprecision");
        assertEquals(new BigDecimal("700.00"), row.getBigDecimal("locamount"));
        assertEquals(10, SrcExchangeRateUtils.calcLocalValue(row, "price", "amtprecision").scale());
        row.set("quotation", "1");
        assertEquals(new BigDecimal("14.29"), SrcExchangeRateUtils.calcLocalValue(row, "amount", "amtprecision"));
        assertEquals(cny.getLong("id"), SrcCurrencyUtil.getBaseCurrIdByOrg(org.getLong("id")));
    }

    @Test
    void missingRateIsReportedAndSameCurrencyNeedsNoRate() {
        DynamicObject usd = saved("bd_currency", "number", "USD", "name", "USD");
        DynamicObject cny = saved("bd_currency", "number", "CNY", "name", "CNY");
        DynamicObject row = create("src_purlistf7", "currency", usd, "loccurr", cny);
        StringBuilder msg = new StringBuilder();
        // This row has no org; the expected msg names both currencies and exrate stays zero.
        SrcExchangeRateUtils.getExchangeRate(row, msg, new HashMap<>());
        assertTrue(msg.toString().contains("USD") && msg.toString().contains("CNY"), msg.toString());
        assertEquals(0, row.getBigDecimal("exrate").signum());

        // With currency equal to local currency, the rate 5 is ignored: 10 comes back as 10.00,
        // not 50.
        DynamicObject same = create("src_purlistf7", "currency", cny, "loccurr", cny, "amount", BigDecimal.TEN,
                "exrate", new BigDecimal("5"), "quotation", "0");
        assertEquals(new BigDecimal("10.00"), SrcExchangeRateUtils.calcLocalValue(same, "amount", "amtprecision"));
    }

    @Test
    void moneyIsRoundedByCurrencyPrecisionWhichIsCached() {
        DynamicObject cur = saved("bd_currency", "number", "JPY", "amtprecision", 0, "priceprecision", 3);
        String id = String.valueOf(cur.getLong("id"));
        Map<String, Integer> precision = new HashMap<>();
        // With amtprecision 0 and priceprecision 3, 12.5 rounds to 13 and 1.2345 to 1.235, so
        // halves round up. Each precision is kept in the map under the id plus "_amount" or
        // "_price".
        assertEquals(new BigDecimal("13"), SrcCurrencyUtil.convertAmountMoneyByCurr(new BigDecimal("12.5"), id, precision));
        assertEquals(new BigDecimal("1.235"), SrcCurrencyUtil.convertPriceMoneyByCurr(new BigDecimal("1.2345"), id, precision));
        assertEquals(Map.of(id + "_amount", 0, id + "_price", 3), precision);
    }

    @Test
    void setExchangeRatePrefersTheCacheAndUpdateRefetchesFromTheOrgsTable() {
        DynamicObject usd = saved("bd_currency", "number", "USD", "name", "USD");
        DynamicObject cny = saved("bd_currency", "number", "CNY", "name", "CNY");
        DynamicObject table = saved("bd_exratetable", "number", "T1");
        DynamicObject org = saved("bos_org", "number", "O1");
        OrgUnitServiceHelper.putCompany(org.getLong("id"), 900L);
        BaseDataServiceHelper.putBaseAccountingInfo(900L, table.getLong("id"), cny.getLong("id"));
        // Last flag true here, and the row reads it back as quotation "1".
        BaseDataServiceHelper.putExchangeRate(table.getLong("id"), usd.getLong("id"), cny.getLong("id"), null,
                new BigDecimal("0.14"), true);

        Map<String, Object> cache = new HashMap<>();
        DynamicObject row = create("src_purlistf7", "org", org, "currency", usd, "loccurr", cny);
        SrcExchangeRateUtils.setExchangeRate(row, cache);
        assertEquals(List.of(new BigDecimal("0.14"), "1"), List.of(row.get("exrate"), row.get("quotation")));
        String key = table.getLong("id") + "|" + usd.getLong("id") + "|" + cny.getLong("id");
        // Overwriting the cached rate with 0.15 shows that a cache hit takes priority over the
        // table's 0.14.
        cache.put(key + "|exrate", new BigDecimal("0.15"));
        DynamicObject next = create("src_purlistf7", "org", org, "currency", usd, "loccurr", cny);
        SrcExchangeRateUtils.setExchangeRate(next, cache);
        assertEquals(new BigDecimal("0.15"), next.get("exrate"));
        // a table entry without a rate gives rate zero, and nothing is cached
        DynamicObject eur = saved("bd_currency", "number", "EUR", "name", "EUR");
        BaseDataServiceHelper.putExchangeRate(table.getLong("id"), eur.getLong("id"), cny.getLong("id"), null, null, true);
        DynamicObject noRate = create("src_purlistf7", "org", org, "currency", eur, "loccurr", cny);
        SrcExchangeRateUtils.setExchangeRate(noRate, cache);
        assertEquals(List.of(BigDecimal.ZERO, ""), List.of(noRate.get("exrate"), noRate.get("quotation")));

        DynamicObject changed = create("src_purlistf7", "org", org, "currency", usd, "loccurr", cny,
                "exratetable", saved("bd_exratetable", "number", "T2"), "exrate", new BigDecimal("9"));
        // USD on the new row against CNY on the old one counts as a change.
        assertTrue(SrcExchangeRateUtils.isCurrencyChanged(create("src_purlistf7", "currency", cny), changed));
        SrcExchangeRateUtils.updateExchangeRate(changed, new HashMap<>(), new StringBuilder());
        assertEquals(table.getLong("id"), changed.getLong("exratetable_id"));
        assertEquals(new BigDecimal("0.14"), changed.get("exrate"));
    }
}
