/*
 * Checks the purchase-list helpers of PdsPurlistUtils and TndQuoteUtil against rows each test
 * saves itself. The helpers covered decide which material lines of a project are valid, discarded,
 * initial or final, total component amounts for the current and previous turn, and write tiers
 * back. The last test covers how refer-price extension handlers are run. Each test saves a project
 * and its src_purlistf7 lines through the line helper, calls the static utility, and compares ids
 * or decimal totals. Refer is registered as the extension plugin, and every run adds one to
 * sumamount, so the final amount counts how many handler runs took place.
 */
package kd.scm.pds.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.testsupport.StandInTest;

/** Purchase-list queries, totals, write-back and extension dispatch (PdsPurlistUtils, TndQuoteUtil). */
class PdsPurlistUtilsTest extends StandInTest {

    /** Adds one to the bill's sumamount and marks the run failed. */
    public static class Refer implements IExtPluginHandler {
        @Override
        public void process(ExtPluginContext context) {
            DynamicObject bill = context.getBillObj();
            bill.set("sumamount", bill.getBigDecimal("sumamount").add(BigDecimal.ONE));
            // Clearing the success flag is what separates the dispatch modes: a stop-on-failure
            // run ends after one handler, while a go-on run calls every registered handler.
            context.setSucced(false);
        }
    }

    /**
     * Takes alternating field names and values, so ("project", p, "billtype", "1") saves one
     * src_purlistf7 row with those two fields set.
     */
    private static DynamicObject line(Object... keyValues) {
        return saved("src_purlistf7", keyValues);
    }

    /**
     * The utilities return Long ids, so comparing by getLong keeps the expected sets the same type
     * as the results.
     */
    private static long id(DynamicObject obj) {
        return obj.getLong("id");
    }

    /**
     * m1 and m2 are the project's billtype 1 lines, and the other lines point at them through
     * purlist with a supplier and an entry status. m1's three lines are all in status B or C and
     * not discarded, so m1 is valid. Every line under m2 is ruled out in some way: one is
     * discarded, one carries entrystatus2 J, one is in status A, and one belongs to another
     * project.
     */
    @Test
    void validDiscardedAndInitialLinesOfAProject() {
        DynamicObject p = saved("src_project");
        DynamicObject s5 = saved("bd_supplier");
        DynamicObject s9 = saved("bd_supplier");
        DynamicObject m1 = line("project", p, "billtype", "1");
        DynamicObject m2 = line("project", p, "billtype", "1");
        line("project", p, "purlist", m1, "supplier", s5, "entrystatus", "B");
        line("project", p, "purlist", m1, "supplier", s5, "entrystatus", "B");
        line("project", p, "purlist", m1, "supplier", s9, "entrystatus", "C");
        // This is supplier s5's only line under m2 and it is discarded, so the s5 query expects m2
        // but not m1, whose s5 lines are not discarded.
        line("project", p, "purlist", m2, "supplier", s5, "entrystatus", "C", "isdiscarded", "1");
        line("project", p, "purlist", m2, "supplier", s9, "entrystatus", "C", "entrystatus2", "J");
        line("project", p, "purlist", m2, "supplier", s9, "entrystatus", "A");
        line("project", saved("src_project"), "purlist", m2, "supplier", s9, "entrystatus", "B");

        Set<String> quoted = Set.of("B", "C");
        assertEquals(Set.of(id(m1)), PdsPurlistUtils.getValidPurilstIds(id(p), quoted));
        // Three of m1's lines are in a quoted status, yet the expected count is 2.
        assertEquals(Map.of(id(m1), 2), PdsPurlistUtils.getValidPurilstCount(id(p), quoted));
        assertEquals(Set.of(id(m2)), PdsPurlistUtils.getIsDiscardedPurilstIds(id(p), id(s5), true));
        // Only m1 and m2 carry billtype 1, since the child lines set no billtype, and these two
        // rows are the expected initial lines.
        assertEquals(Set.of(id(m1), id(m2)), PdsPurlistUtils.getInitPurilstIds(id(p)));
    }

    /**
     * Two bid changes are saved, one in status C and one in status A, and each gets a material-end
     * bill with two entries, one of which names a supplier.
     */
    @Test
    void finalMaterialsComeFromAuditedChangesOnly() {
        DynamicObject p = saved("src_project");
        DynamicObject tpl = saved("pds_sourcetype", "number", "SYS080");
        DynamicObject m1 = line("project", p);
        DynamicObject m2 = line("project", p);
        DynamicObject m3 = line("project", p);
        // Each row holds a change's billstatus, then the purchase-list line of the supplier-less
        // entry, then the line of the entry with a supplier.
        for (Object[] c : new Object[][] {{"C", m1, m2}, {"A", m3, m3}}) {
            DynamicObject change = saved("src_bidchange", "project", p, "template", tpl, "billstatus", c[0]);
            // The material-end bill is tied to its change by parentid, which holds the change id
            // as a string.
            DynamicObject end = create("src_materialend", "entitykey", "src_materialend", "parentid", change.getString("id"));
            end.getDynamicObjectCollection("entryentity").addNew().set("purlist", c[1]);
            DynamicObject withSupplier = end.getDynamicObjectCollection("entryentity").addNew();
            withSupplier.set("purlist", c[2]);
            withSupplier.set("supplier", saved("bd_supplier"));
            save(end);
        }
        // Only the status C change contributes, and of its entries only the one without a supplier
        // counts. So m2, which has a supplier, is left out, and m3 never appears even though both
        // entries of the status A change name it.
        assertEquals(Set.of(id(m1)), PdsPurlistUtils.getPurilstEndIds(id(p)));
    }

    @Test
    void roundTotalsEntryIdsAndTieredWriteBack() {
        DynamicObject p = saved("src_project");
        DynamicObject tpl = saved("pds_tplconfig");
        saved("bos_formmeta", "inheritpath", "0F92UW2TEN+6,x",
                "basedatafield", saved("bos_entityobject", "number", "src_purlist_stand"));
        DynamicObject bill = create("src_project", "template", tpl);
        DynamicObject tplRow = bill.getDynamicObjectCollection("tplentry").addNew();
        tplRow.set("tmp_template", tpl);
        tplRow.set("tmp_bizobject", "src_purlist_stand");
        save(bill);
        DynamicObject pkg = saved("src_package");
        DynamicObject m1 = line("project", p);
        DynamicObject[] prev = {line("project", p, "amount", 80, "entrystatus", "B"),
            line("project", p, "amount", 40, "entrystatus", "H")};
        // The component is tied to the bill by parentid holding the bill id as a string, so the
        // utilities can find it from the bill alone.
        DynamicObject comp = create("src_purlist_stand", "entitykey", "src_purlist_stand", "parentid", bill.getString("id"));
        // The first pass sets amount 100 and the second sets 50, and row i records the id of
        // prev[i] as its source entry.
        for (int i = 0, amount = 100; i < 2; i++, amount = 50) {
            DynamicObject row = comp.getDynamicObjectCollection("entryentity").addNew();
            row.set("srcentryid", prev[i].getString("id"));
            row.set("project", p);
            row.set("amount", amount);
            row.set("purlist", m1);
            row.set("package", pkg);
            // Each row's only tier price equals its amount, so the 50 expected after the
            // write-back identifies the second row's tier.
            row.getDynamicObjectCollection("subentryentity").addNew().set("tieredprice", amount);
        }
        save(comp);
        DynamicObjectCollection rows = comp.getDynamicObjectCollection("entryentity");
        // These are the current-turn lines, each pointing at one component row through srcentryid
        // and carrying its own status.
        line("project", p, "srcentryid", rows.get(0).getString("id"), "amount", 120, "entrystatus", "B");
        line("project", p, "srcentryid", rows.get(1).getString("id"), "amount", 60, "entrystatus", "I");

        // A mutable map is needed because the utilities write totals into it, which Map.of would
        // reject.
        Map<String, BigDecimal> sums = new HashMap<>(Map.of("sumamount_amount", BigDecimal.ZERO));
        PdsPurlistUtils.calcNegCurrTurnsSumValue(sums, bill, false);
        // With the flag false, the two component rows give 100 + 50 = 150.
        assertEquals(0, new BigDecimal(150).compareTo(sums.get("sumamount_amount")));
        // The total is reset before each call so every assertion measures a single call from zero.
        sums.put("sumamount_amount", BigDecimal.ZERO);
        PdsPurlistUtils.calcNegCurrTurnsSumValue(sums, bill, true);
        PdsPurlistUtils.updateBillSumValue(sums, bill);
        assertEquals(0, new BigDecimal(120).compareTo(bill.getBigDecimal("sumamount")));
        sums.put("sumamount_amount", BigDecimal.ZERO);
        PdsPurlistUtils.calcNegPreTurnsSumValue(sums, bill);
        // Of the two previous-turn lines the component rows point back to, only 80/B counts, and
        // 40/H is excluded.
        assertEquals(0, new BigDecimal(80).compareTo(sums.get("sumamount_amount")));

        Set<Long> entryIds = new HashSet<>();
        Set<Long> purlistIds = new HashSet<>();
        Set<Long> packageIds = new HashSet<>();
        // The three sets passed in are filled with the component entry ids, the purchase-list ids
        // and the package ids found under the bill.
        TndQuoteUtil.getQuoteBillEntryId(bill, entryIds, purlistIds, packageIds);
        assertEquals(Set.of(id(rows.get(0)), id(rows.get(1))), entryIds);
        assertEquals(Set.of(id(m1)), purlistIds);
        assertEquals(Set.of(id(pkg)), packageIds);

        // The second component row is reloaded from storage and its tiers are then cleared in
        // memory only.
        DynamicObject quoteRow = BusinessDataServiceHelper.loadSingle(comp.getPkValue(), "src_purlist_stand")
                .getDynamicObjectCollection("entryentity").get(1);
        quoteRow.getDynamicObjectCollection("subentryentity").clear();
        DynamicObject negRow = create("src_purlist_stand").getDynamicObjectCollection("entryentity").addNew();
        negRow.getDynamicObjectCollection("subentryentity").addNew().set("tieredprice", 7);
        TndQuoteUtil.writeBackTieredSubEntry(negRow, quoteRow);
        List<DynamicObject> tiers = negRow.getDynamicObjectCollection("subentryentity");
        assertEquals(1, tiers.size());
        // negRow ends up with one tier of 50, the stored tier of the second component row, and the
        // 7 it held before is replaced rather than kept beside it.
        assertEquals(0, new BigDecimal(50).compareTo(tiers.get(0).getBigDecimal("tieredprice")));
    }

    /**
     * Four lines are saved. Two belong to the quote (100/113 and 50/56.5), the third belongs to it
     * but is discarded, and the fourth belongs to another parent.
     */
    @Test
    void quoteTotalsAreSavedWithTheProjectCurrency() {
        DynamicObject cny = saved("bd_currency", "number", "CNY");
        DynamicObject quote = saved("tnd_quotebill", "project", saved("src_project", "currency", cny));
        String qid = quote.getString("id");
        line("parentid", qid, "amount", 100, "taxamount", 113);
        line("parentid", qid, "amount", 50, "taxamount", "56.5");
        line("parentid", qid, "amount", 1000, "taxamount", 1000, "isdiscarded", "1");
        line("parentid", "1", "amount", 1000, "taxamount", 1000);

        Map<String, BigDecimal> totals = TndQuoteUtil.calcTotalAmount("tnd_quotebill", id(quote));
        // The tax total is 113 + 56.5 = 169.5, and neither 1000 line is counted.
        assertEquals(0, new BigDecimal("169.5").compareTo(totals.get("sumtaxamount")));
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(quote.getPkValue(), "tnd_quotebill");
        assertEquals(0, new BigDecimal(150).compareTo(stored.getBigDecimal("sumamount")));
        // The saved quote takes its currency from its project, which is CNY here.
        assertEquals(id(cny), stored.getLong("currency.id"));
        // summing again keeps the bill's currency
        TndQuoteUtil.calcTotalAmount("tnd_quotebill", id(quote));
        assertEquals(id(cny), BusinessDataServiceHelper.loadSingle(quote.getPkValue(), "tnd_quotebill").getLong("currency.id"));
    }

    @Test
    void referPriceHandlersStopAtTheFirstFailureUnlessAskedToGoOn() {
        FormView view = new FormView("src_purlist_stand");
        // The handlers change this data entity, so updateLastPrice, which gets only the view and a
        // project, must hand the view's bill to them.
        DynamicObject bill = view.getModel().getDataEntity(true);
        for (int i = 0; i < 2; i++) {
            // Two identical registrations make a run that stops after the first failure add 1,
            // while a run that goes on adds 2.
            saved("pds_extplugin", "number", "ISrcReferPriceHandler_quote", "pluginname", Refer.class.getName(),
                    "status", "C", "enable", "1");
        }
        PdsPurlistUtils.updateLastPrice(view, saved("src_project"));
        // Only one of the two handlers ran, which gives the amount 1.
        assertEquals(0, BigDecimal.ONE.compareTo(bill.getBigDecimal("sumamount")));
        ExtPluginContext context = new ExtPluginContext();
        context.setBillObj(bill);
        PdsPurlistUtils.executeReferPrice("ISrcReferPriceHandler_quote", context, true);
        // With go-on set, both handlers ran and took the amount from 1 to 3, leaving the context
        // marked failed.
        assertEquals(0, new BigDecimal(3).compareTo(bill.getBigDecimal("sumamount")));
        PdsPurlistUtils.executeReferPrice("ISrcReferPriceHandler_quote", context, false);
        assertFalse(context.isSucced());
        // This run reuses the context the previous call left failed, and the amount stays at 3, so
        // no handler added to it.
        assertEquals(0, new BigDecimal(3).compareTo(bill.getBigDecimal("sumamount")));

        saved("pds_extplugin", "number", "SrcBatchDiscardHandler", "pluginname", Refer.class.getName(),
                "status", "C", "enable", "1");
        PdsPurlistUtils.batchDiscard(view, saved("src_project"));
        // Only the single SrcBatchDiscardHandler registration runs, adding 1 to make 4, and the
        // refer-price registrations are not invoked.
        assertEquals(0, new BigDecimal(4).compareTo(bill.getBigDecimal("sumamount")));
    }
}
