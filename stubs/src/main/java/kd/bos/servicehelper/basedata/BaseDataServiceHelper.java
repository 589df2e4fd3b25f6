// Stand-in for the host platform: company accounting info and exchange rates from settable tables.
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BaseDataServiceHelper {

    private static final Map<Long, Map<String, Long>> ACCOUNTING = new ConcurrentHashMap<>();
    private static final List<Object[]> RATES = new ArrayList<>();

    /** Sets a company's exchange-rate table and base currency. */
    public static void putBaseAccountingInfo(long companyId, long exchangeRateTableId, long baseCurrencyId) {
        Map<String, Long> info = new HashMap<>();
        info.put("exchangeRateTableID", exchangeRateTableId);
        info.put("baseCurrencyID", baseCurrencyId);
        ACCOUNTING.put(companyId, info);
    }

    /**
     * Adds a rate of a table valid from effectiveDate: 1 source = rate target (directQuote true), or
     * 1 target = rate source (directQuote false).
     */
    public static void putExchangeRate(long rateTableId, long sourceCurrency, long targetCurrency, Date effectiveDate,
            BigDecimal rate, boolean directQuote) {
        synchronized (RATES) {
            RATES.add(new Object[] {rateTableId, sourceCurrency, targetCurrency, effectiveDate, rate, directQuote});
        }
    }

    public static void clear() {
        ACCOUNTING.clear();
        synchronized (RATES) {
            RATES.clear();
        }
    }

    public static Map<String, Long> getBaseAccountingInfo(Long companyId) {
        Map<String, Long> info = companyId == null ? null : ACCOUNTING.get(companyId);
        return info == null ? new HashMap<>() : new HashMap<>(info);
    }

    /** The latest rate of the table effective on the date: "exchangeRate" and "quoteType" (true: direct quote); empty when none. */
    public static Map<String, Object> getExchangeRateMap(long sourceCurrency, long targetCurrency, long rateTableId, Date date) {
        Map<String, Object> result = new HashMap<>();
        if (sourceCurrency == targetCurrency) {
            result.put("exchangeRate", BigDecimal.ONE);
            result.put("quoteType", true);
            return result;
        }
        Object[] best = null;
        synchronized (RATES) {
            for (Object[] r : RATES) {
                Date from = (Date) r[3];
                if ((long) r[0] == rateTableId && (long) r[1] == sourceCurrency && (long) r[2] == targetCurrency
                        && (date == null || from == null || !from.after(date))
                        && (best == null || (from != null && (best[3] == null || from.after((Date) best[3]))))) {
                    best = r;
                }
            }
        }
        if (best != null) {
            result.put("exchangeRate", best[4]);
            result.put("quoteType", best[5]);
        }
        return result;
    }
}
