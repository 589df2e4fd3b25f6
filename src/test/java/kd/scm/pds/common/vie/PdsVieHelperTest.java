/*
 * Tests the bidding-hall helper PdsVieHelper through a PdsVieContext filled by hall(). It covers
 * clock-driven countdowns and pauses, ranking of the latest quote per supplier and purchase line,
 * shared cache state, price-field lookups and limit checks, and loading of page rows and bid
 * counts. The clock is pinned with TimeServiceHelper.setNow at offsets from OPEN. quotedHall()
 * seeds one project with two lines, two suppliers and five quotes. It also fills the project,
 * supplier and line fields the later assertions read, so it must run first in those tests.
 */
package kd.scm.pds.common.vie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CountDown;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.pds.common.testsupport.StandInTest;

class PdsVieHelperTest extends StandInTest {

    /**
     * One minute in milliseconds. The helper's durations are in ms, while the countdown controls
     * take seconds, hence the "* 60" factors below.
     */
    private static final long MIN = 60_000L;
    private static final Date OPEN = new Date(1_700_000_000_000L);

    /** An app's own hall context, configured in place of the default. */
    public static class AppVieContext extends PdsVieContext {
    }

    /**
     * Takes the context from getContextInstance, so a registered context class would be used.
     * Turns and vieturns are fixed at "1" to match the saved quotes.
     */
    private static PdsVieContext hall(DynamicObject vieBill) {
        PdsVieContext context = PdsVieHelper.getContextInstance();
        context.setVieBillObj(vieBill);
        context.setBidStatus(vieBill.getString("bidstatus"));
        context.setProjectId(vieBill.getLong("id"));
        context.setTurns("1");
        context.setVieturns("1");
        context.setBidtimes(60);
        return context;
    }

    @Test
    void hallTimingCountsDownAndEndsTheBidding() {
        DynamicObject vieBill = saved("src_competebill", "bidtime", 30, "addtime", 5, "opendate", OPEN, "bidstatus", "C");
        PdsVieContext context = hall(vieBill);
        FormView view = new FormView("tst_viehall");
        context.setView(view);
        // Now is 10 minutes after opening.
        TimeServiceHelper.setNow(new Date(OPEN.getTime() + 10 * MIN));

        // The total time is bidtime 30 plus addtime 5, which is 35 minutes. Minus the 10 minutes
        // elapsed, 25 minutes remain, and the hall ends at OPEN + 35.
        assertEquals(35 * MIN, PdsVieHelper.getRemainTimes(context));
        assertEquals(25 * MIN, PdsVieHelper.getRestOfTime(context));
        assertEquals(OPEN, PdsVieHelper.getVieBeginTime(context));
        assertEquals(35 * MIN, PdsVieHelper.getVieTimes(context));
        assertEquals(new Date(OPEN.getTime() + 35 * MIN), PdsVieHelper.getVieEndTime(context));

        // The countdown gets the remaining time in seconds, 25 * 60 = 1500. It is left running
        // because the status is C.
        PdsVieHelper.setRestOfTime(context);
        CountDown countdown = (CountDown) view.getControl("countdownap");
        assertEquals(25 * 60, countdown.getDuration());
        assertFalse(countdown.isPaused());
        PdsVieHelper.setEndTime(context);
        assertEquals(DateUtil.date2str(new Date(OPEN.getTime() + 35 * MIN), null),
                ((Label) view.getControl("delaytime")).getText());
        PdsVieHelper.setAutoRefreshTimes(view, 5);
        assertEquals(5, ((CountDown) view.getControl("autorefresh_cd")).getDuration());

        // added time stored on the bill is taken up again by the hall
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(vieBill.getPkValue(), "src_competebill");
        stored.set("addtime", 15);
        save(stored);
        PdsVieHelper.refreshAfterAddTime(context);
        assertEquals(35 * 60, countdown.getDuration());

        // time over: bidding ends on the page
        TimeServiceHelper.setNow(new Date(OPEN.getTime() + 50 * MIN));
        PdsVieHelper.setRestOfTime(context);
        assertFalse(view.isVisible("submit"));
        assertEquals("D", context.getBidStatus());
        assertEquals("D", view.getModel().getValue("bidstatusval"));
        assertTrue(((Label) view.getControl("bidstatus")).getText().contains("竞价已结束"));
    }

    @Test
    void pausedHallKeepsItsSavedRemainderAndResumesFromTheRestart() {
        Date pause = new Date(OPEN.getTime() + 10 * MIN);
        // A paused hall has status H, with pausetime at OPEN + 10 and a saved remainder,
        // bidrestoftime, of 20 minutes.
        DynamicObject vieBill = create("src_competebill", "bidtime", 30, "addtime", 5, "opendate", OPEN,
                "pausetime", pause, "bidrestoftime", 20 * MIN, "bidstatus", "H");
        PdsVieContext context = hall(vieBill);
        context.setView(new FormView("tst_viehall"));
        TimeServiceHelper.setNow(new Date(OPEN.getTime() + 100 * MIN));

        // While paused, the saved 20 minutes is returned even though the clock is 100 minutes on.
        // Begin and end times are null.
        assertEquals(20 * MIN, PdsVieHelper.getRestOfTime(context));
        assertNull(PdsVieHelper.getVieEndTime(context));
        assertNull(PdsVieHelper.getVieBeginTime(context));
        PdsVieHelper.setRestOfTime(context);
        CountDown countdown = (CountDown) context.getView().getControl("countdownap");
        assertEquals(20 * 60, countdown.getDuration());
        // The countdown shows the saved 1200 seconds and is paused.
        assertTrue(countdown.isPaused());

        Date restart = new Date(OPEN.getTime() + 60 * MIN);
        vieBill.set("pausestarttime", restart);
        vieBill.set("bidstatus", "C");
        context.setBidStatus("C");
        // After the restart, the remainder is derived from pausetime and not from the saved 20.
        // That gives 35 − 10 = 25 minutes. Then 100 − 60 = 40 minutes have passed since the
        // restart, so the result is −15 minutes and it is not clamped.
        assertEquals(25 * MIN - 40 * MIN, PdsVieHelper.getRestOfTime(context));
        assertEquals(new Date(restart.getTime() + 25 * MIN), PdsVieHelper.getVieEndTime(context));
    }

    /**
     * Set by quotedHall and read by the tests that call it.
     */
    private DynamicObject project;
    private DynamicObject s1;
    private DynamicObject s2;
    private DynamicObject p1;
    private DynamicObject p2;

    /**
     * Saves one quote detail for vieturns "1" at OPEN + minute. The same price goes into all three
     * price fields and the amount into both amount fields.
     */
    private static DynamicObject quote(DynamicObject project, DynamicObject purlist, DynamicObject supplier, int minute,
            int price, int amount) {
        return saved("src_vie_detailf7", "project", project, "purlist", purlist, "supplier", supplier, "vieturns", "1",
                "quotedate", new Date(OPEN.getTime() + minute * MIN), "loctaxprice", new BigDecimal(price),
                "locprice", new BigDecimal(price), "price", new BigDecimal(price), "loctaxamount", new BigDecimal(amount),
                "locamount", new BigDecimal(amount));
    }

    /** Two purchase lines in two packages, two suppliers; supplier 1 quoted line 1 twice. */
    private PdsVieContext quotedHall(String vieType) {
        project = saved("src_project", "bidname", "P");
        DynamicObject vieBill = create("src_competebill", "vietype", vieType, "taxtype", "1", "decisiontype", "1",
                "bidstatus", "C");
        // The hall bill takes the project's id. Lookups by project id, such as getVieBillObj and
        // getLastVieTurns, therefore find it.
        vieBill.set("id", project.getPkValue());
        save(vieBill);
        s1 = saved("bd_supplier", "number", "S1");
        s2 = saved("bd_supplier", "number", "S2");
        p1 = saved("src_purlistf7", "project", project, "package", saved("src_package", "packagename", "K1"));
        p2 = saved("src_purlistf7", "project", project, "package", saved("src_package", "packagename", "K2"));
        // Saves one supplier row per line and supplier, four in all, each pointing at its line
        // through purlist.
        for (DynamicObject line : List.of(p1, p2)) {
            for (DynamicObject supplier : List.of(s1, s2)) {
                saved("src_purlistf7", "project", project, "supplier", supplier, "turns", "1", "billtype", "2",
                        "purlist", line);
            }
        }
        quote(project, p1, s1, 0, 100, 1000);
        quote(project, p1, s1, 5, 90, 900);
        quote(project, p1, s2, 2, 95, 950);
        quote(project, p2, s2, 3, 50, 500);
        quote(project, p2, s1, 1, 60, 600);
        PdsVieContext context = hall(vieBill);
        context.setVieTechScheme("0");
        return context;
    }

    /**
     * Ids as strings, the form used in quote-data, rank and cache keys.
     */
    private static String id(DynamicObject obj) {
        return String.valueOf(obj.getPkValue());
    }

    @Test
    void latestQuotesAreRankedPerLineAndSummedPerSupplierAndPackage() {
        PdsVieContext context = quotedHall("A");

        PdsVieHelper.getQuoteDataFromDB(context);
        assertEquals(Set.of(p1.getLong("id"), p2.getLong("id")), PdsVieHelper.getPurlistIds(context));
        List<DynamicObject> line1 = context.getQuoteData().get(id(p1));
        assertEquals(2, line1.size());
        PdsVieHelper.rankQuoteData(context);
        Map<String, Map<String, Object>> rank = context.getQuoteRank();
        assertEquals(1, rank.get(id(p1) + "|" + id(s1)).get("rank"));
        assertEquals(2, rank.get(id(p1) + "|" + id(s2)).get("rank"));
        assertEquals(1, rank.get(id(p2) + "|" + id(s2)).get("rank"));
        // The key "line|optimalquote" holds the best quote row of that line.
        DynamicObject best = (DynamicObject) rank.get(id(p1) + "|optimalquote").get("optimalquote");
        assertEquals(0, new BigDecimal(90).compareTo(best.getBigDecimal("loctaxprice")));

        // totals: S1 900 + 600 = 1500, S2 950 + 500 = 1450 -> S2 first; package 1: S1 900 before S2 950
        PdsVieHelper.calcSumAmountAndRank(context);
        // Project and package totals are written onto the quote rows held in the context.
        DynamicObject s1Line1 = line1.stream().filter(r -> r.getString("supplier").equals(id(s1))).findFirst().get();
        assertEquals(2, s1Line1.getInt("prorank"));
        assertEquals(0, new BigDecimal(1500).compareTo(s1Line1.getBigDecimal("protaxamount")));
        assertEquals(1, s1Line1.getInt("pkgrank"));
        assertEquals(0, new BigDecimal(900).compareTo(s1Line1.getBigDecimal("pkgtaxamount")));
        // The stored prorank is still 0, so without a supplier commit the totals stay in memory.
        assertEquals(0, BusinessDataServiceHelper.loadSingle(s1Line1.getLong("id"), "src_vie_detailf7").getInt("prorank"));

        // on a supplier's commit the ranks are stored on the quote details too
        PdsVieHelper.setSupplierCommitData(context, "1");
        PdsVieHelper.calcSumAmountAndRank(context);
        // With the commit flag at "1", the same calculation also stores prorank 2.
        assertEquals(2, BusinessDataServiceHelper.loadSingle(s1Line1.getLong("id"), "src_vie_detailf7").getInt("prorank"));
    }

    @Test
    void rankingOrderFollowsVieTypeDateTiesAndDiscards() {
        DynamicObject bill = create("src_competebill", "taxtype", "1", "decisiontype", "1");
        PdsVieContext context = hall(bill);
        // a and b tie on price 10, and b has the earlier quotedate.
        DynamicObject a = create("src_vie_detailf7", "loctaxprice", new BigDecimal(10), "quotedate", new Date(2000));
        DynamicObject b = create("src_vie_detailf7", "loctaxprice", new BigDecimal(10), "quotedate", new Date(1000));
        DynamicObject c = create("src_vie_detailf7", "loctaxprice", new BigDecimal(20), "quotedate", new Date(500));
        List<DynamicObject> rows = new java.util.ArrayList<>(List.of(a, b, c));
        // Type A sorts by ascending price and type B by descending price, so c (20) leads under B.
        // In both orders the earlier b comes before a.
        assertEquals(List.of(b, a, c), PdsVieHelper.rankQuoteData(context, rows, "A", "1", "1"));
        assertEquals(List.of(c, b, a), PdsVieHelper.rankQuoteData(context, rows, "B", "1", "1"));


        // a discarded newest quote ranks 0 and uses up no rank number
        context = quotedHall("A");
        // S1's line-1 quote at 90 is the only row with that price.
        DynamicObject newest = BusinessDataServiceHelper.load("src_vie_detailf7", "isdiscarded,loctaxprice",
                new kd.bos.orm.query.QFilter("loctaxprice", "=", 90).toArray())[0];
        newest.set("isdiscarded", true);
        save(newest);
        PdsVieHelper.getQuoteDataFromDB(context);
        PdsVieHelper.rankQuoteData(context);
        // S1's newest quote is discarded, so S1 gets rank 0 instead of its older 100 quote being
        // ranked. S2 then takes rank 1, not 2.
        assertEquals(0, context.getQuoteRank().get(id(p1) + "|" + id(s1)).get("rank"));
        assertEquals(1, context.getQuoteRank().get(id(p1) + "|" + id(s2)).get("rank"));
    }

    @Test
    void hallStateIsSharedThroughTheDistributedCache() {
        PdsVieContext context = quotedHall("A");
        PdsVieHelper.getQuoteDataFromDB(context);

        // Writes one cache hash per "project|line" that maps supplier id to price text.
        PdsVieHelper.updateRedis(context);
        String lineKey = id(project) + "|" + id(p1);
        Map<String, String> prices = PdsVieHelper.getInstance().getAll(lineKey);
        assertEquals(0, new BigDecimal(90).compareTo(new BigDecimal(prices.get(id(s1)))));
        FormView view = new FormView("tst_viehall");
        view.getModel().createNewEntryRow("entryentity");
        // The key "project|line|supplier" selects S2's cached 95, which is written to entry row 0.
        PdsVieHelper.setQuoteFromCache(view.getModel(), lineKey + "|" + id(s2), 0);
        assertEquals(0, new BigDecimal(95).compareTo(new BigDecimal(String.valueOf(view.getModel().getValue("price", 0)))));

        Map<String, Map<String, String>> quoteDataMap = new HashMap<>();
        // This is a line → supplier id → price map. Supplier 12's 3 is below supplier 11's 5.
        quoteDataMap.put(id(p1), Map.of("11", "5", "12", "3"));
        context.setQuoteDataMap(quoteDataMap);
        PdsVieHelper.rankQuoteDataRedis(context);
        Map<String, String> ranks = PdsVieHelper.getInstance().getAll(PdsVieHelper.getRankCacheKey(context));
        // The rank hash uses keys of the form "project|line|supplier|field". Supplier 12 ranks 1,
        // and every supplier's optimalsupplier entry names 12.
        assertEquals("1", ranks.get(id(project) + "|" + id(p1) + "|12|rank"));
        assertEquals("12", ranks.get(id(project) + "|" + id(p1) + "|11|optimalsupplier"));

        PdsVieHelper.allowInitializeRedisCache(context, "0");
        assertFalse(PdsVieHelper.isInitializeRedisCache(context));
        PdsVieHelper.allowRefreshRedisCache(context, "1");
        assertTrue(PdsVieHelper.isRefreshRedisCache(context));

        context.setSupplierId(11L);
        // After these three calls for supplier 11 the first status element is "2". Two calls with
        // "0" below bring it to "0".
        PdsVieHelper.setSupplierOnlineStatus(context, "web", false);
        PdsVieHelper.setSupplierOnlineStatus(context, "app", false);
        PdsVieHelper.setSupplierOnlineStatus(context, "app", true);
        assertEquals("2", PdsVieHelper.getSupplierOnlineStatus(context)[0]);
        PdsVieHelper.setSupplierOnlineStatus(context, "0", false);
        PdsVieHelper.setSupplierOnlineStatus(context, "0", false);
        assertEquals("0", PdsVieHelper.getSupplierOnlineStatus(context)[0]);

        // Reading a supplier's message consumes it: the first read gives 500 and the next gives
        // "0".
        PdsVieHelper.setAllSupplierVieMessage(context, Set.of(11L, 12L), 500L);
        assertEquals("500", PdsVieHelper.getSupplierVieMessage(context, 11L));
        assertEquals("0", PdsVieHelper.getSupplierVieMessage(context, 11L));
        assertFalse(PdsVieHelper.isSupplierCommitData(context));
        PdsVieHelper.setSupplierCommitData(context, "1");
        assertTrue(PdsVieHelper.isSupplierCommitData(context));
    }

    @Test
    void priceFieldsTitlesAndLimitChecks() {
        assertEquals("taxprice", PdsVieHelper.getVieValueField("1", "1"));
        assertEquals("amount", PdsVieHelper.getVieValueField("1", "2", "2"));
        // The value field can also come from the context, where viepattern "2" selects vieratio.
        assertEquals("vieratio", PdsVieHelper.getVieValueField(hall(create("src_competebill", "viepattern", "2"))));
        assertEquals("vieto", PdsVieHelper.getVieRegionField("3", "A"));
        assertEquals("viefrom", PdsVieHelper.getVieRegionField("1", "B"));
        // An unknown region code yields null.
        assertNull(PdsVieHelper.getVieRegionField("9", "A"));
        assertEquals("未税单价从(>)", PdsVieHelper.getViePatternTitle("1", "2").get("viefrom"));
        assertEquals("maxtaxamount", PdsVieHelper.getMaxPriceField("2", "1").get("fieldid"));

        FormView view = new FormView("tst_viehall");
        view.getModel().createNewEntryRow("entryentity");
        DynamicObject line = view.getModel().getEntryEntity("entryentity").get(0);
        line.set("purlistseq", "1");
        // Messages are appended to the given builder, with values at scale 2. A price of 12.5 over
        // a limit of 10 reads "12.50 > 10.00".
        StringBuilder sb = PdsVieHelper.verifyLimitPrice(new StringBuilder(), "1", "1", line,
                new BigDecimal("12.5"), new BigDecimal(10), 2);
        assertTrue(sb.toString().contains("12.50 > 10.00"), sb.toString());
        // A zero limit appends nothing.
        assertEquals("", PdsVieHelper.verifyLimitPrice(new StringBuilder(), "1", "1", line,
                new BigDecimal(12), BigDecimal.ZERO, 2).toString());
        // For equal prices the trailing true appends nothing. With false, a message naming the row
        // from purlistseq "1" is appended.
        assertEquals("", PdsVieHelper.verifyTendency(new StringBuilder(), "1", "1", line,
                new BigDecimal(10), new BigDecimal(10), 2, "1", true).toString());
        assertTrue(PdsVieHelper.verifyTendency(new StringBuilder(), "1", "1", line,
                new BigDecimal(10), new BigDecimal(10), 2, "1", false).toString().contains("行1"));
        // This is the overload without the flag. Here 9 against 10 produces "9.00 <= 10.00".
        assertTrue(PdsVieHelper.verifyTendency(new StringBuilder(), "1", "2", line,
                new BigDecimal(10), new BigDecimal(9), 2, "3").toString().contains("9.00 <= 10.00"));
    }

    @Test
    void contextComesFromTheConfiguredClassElseTheDefault() {
        assertSame(PdsVieContext.class, PdsVieHelper.getContextInstance().getClass());
        // Once a class is registered under "PdsVieContext", getContextInstance creates that class
        // instead.
        register("PdsVieContext", AppVieContext.class);
        assertSame(AppVieContext.class, PdsVieHelper.getContextInstance().getClass());
    }

    @Test
    void hallPageIsFilledFromTheSourceRowsAndParameters() {
        PdsVieContext context = quotedHall("A");
        // reducePct and reduceType are copied onto every loaded row as increaseprice and
        // reducetype.
        context.setReducePct(new BigDecimal(5));
        context.setReduceType("1");
        context.setSupplierId(s1.getLong("id"));
        // Only S1's online status is set. The supplier id is then reset to 0, leaving a
        // purchaser's context.
        PdsVieHelper.setSupplierOnlineStatus(context, "web", false);
        context.setSupplierId(0L);
        FormView view = new FormView("tst_viehall");
        // setVieParameter copies these two parameter values into same-named model fields.
        ParamUtil.setParam("0DUM2+6E41IA", "srcrefreshtimes", 7);
        ParamUtil.setParam("0DUM2+6E41IA", "submittype", "2");

        PdsVieHelper.setVieParameter(view);
        // The filter supplier > 0 keeps the four supplier rows and leaves out the two line rows
        // saved without a supplier.
        PdsVieHelper.loadVieEntryData(context, view, "src_purlistf7",
                new kd.bos.orm.query.QFilter("supplier", ">", 0L), Set.of(), "entryentity");

        assertEquals(7, view.getModel().getValue("srcrefreshtimes"));
        assertEquals("2", view.getModel().getValue("submittype"));
        List<DynamicObject> rows = view.getModel().getEntryEntity("entryentity");
        assertEquals(4, rows.size());
        for (DynamicObject row : rows) {
            // Only S1's rows are marked online.
            assertEquals(row.getLong("supplier.id") == s1.getLong("id"), row.getBoolean("isonline"));
            assertEquals(0, new BigDecimal(5).compareTo(row.getBigDecimal("increaseprice")));
            assertEquals("1", row.getString("reducetype"));
        }
        // the purchaser's context keeps its own (empty) supplier
        assertEquals(0L, context.getSupplierId());
        // With tech scheme "1" and a view, both lines are still found.
        context.setVieTechScheme("1");
        context.setView(view);
        assertEquals(Set.of(p1.getLong("id"), p2.getLong("id")), PdsVieHelper.getPurlistIds(context));
        // These are the four supplier rows of the project's turns "1".
        assertEquals(4, PdsVieHelper.getPurchasePurlist(project.getLong("id"), "1").size());
        assertEquals(project.getPkValue(), PdsVieHelper.getVieBillObj(project.getLong("id")).getPkValue());
        // No hall bill has id 1, so the result is null.
        assertNull(PdsVieHelper.getVieBillObj(1L));
    }

    @Test
    void hallReadsTurnsQuoteBillsAndBidCounts() {
        PdsVieContext context = quotedHall("A");
        long projectId = project.getLong("id");
        DynamicObject vieBill = context.getVieBillObj();
        // The bill has no turns rows yet, and the result is "1".
        assertEquals("1", PdsVieHelper.getLastVieTurns(projectId, null));
        // Each pair is added as an entry row of turns and vieturns.
        for (String[] turn : new String[][] {{"1", "1"}, {"1", "3"}, {"2", "2"}}) {
            vieBill.getDynamicObjectCollection("entryentityturns").addNew().set("turns", turn[0]);
            vieBill.getDynamicObjectCollection("entryentityturns").get(
                    vieBill.getDynamicObjectCollection("entryentityturns").size() - 1).set("vieturns", turn[1]);
        }
        save(vieBill);
        // With no turns given the result is 3, the highest vieturns of the rows. With turns "2"
        // only that row counts, giving 2.
        assertEquals("3", PdsVieHelper.getLastVieTurns(projectId, null));
        assertEquals("2", PdsVieHelper.getLastVieTurns(projectId, "2"));

        // With no negotiation bills the last turns is "1".
        assertEquals("1", PdsVieHelper.getLastNegTurns(PdsVieHelper.getLastNegTurnsObj(projectId)));
        saved("src_negotiatebill", "project", project, "negotiatetype", "4", "turns", 2, "billstatus", "C");
        saved("src_negotiatebill", "project", project, "negotiatetype", "4", "turns", 5, "billstatus", "A");
        // The turns-5 bill has billstatus A and is not taken, so "2" comes from the turns-2 bill
        // with billstatus C.
        assertEquals("2", PdsVieHelper.getLastNegTurns(PdsVieHelper.getLastNegTurnsObj(projectId)));

        // A competing quote bill of S1 in turns 2 gives the supplier id as text and vieturns "3".
        // A quote bill without these fields gives null.
        DynamicObject quoteBill = saved("tnd_quotebill", "project", project, "supplier", s1, "turns", "2", "iscompete", true);
        Map<String, Object> quote = PdsVieHelper.getQuoteBillMap(quoteBill.getLong("id"));
        assertEquals(id(s1), quote.get("supplierid"));
        assertEquals("3", quote.get("vieturns"));
        assertEquals(Set.of(s1.getLong("id")), PdsVieHelper.getAllVieSupplierIdSet(projectId, "2"));
        assertNull(PdsVieHelper.getQuoteBillMap(saved("tnd_quotebill", "project", project).getLong("id")));

        // A used count of 2 is put on S1's latest line-1 quote.
        DynamicObject counted = BusinessDataServiceHelper.load("src_vie_detailf7", "bidcount",
                new kd.bos.orm.query.QFilter("loctaxprice", "=", 90).toArray())[0];
        counted.set("bidcount", 2);
        save(counted);
        Map<String, Integer> used = PdsVieHelper.getHasBidCountMapByPurlist(context);
        // Keys here are "supplier_line", the reverse of the rank keys. A pair with no count maps
        // to 0.
        assertEquals(2, used.get(id(s1) + "_" + id(p1)));
        assertEquals(0, used.get(id(s2) + "_" + id(p1)));
        vieBill.set("bidcount", 3);
        FormView view = new FormView("tst_viehall");
        view.getModel().createNewEntryRow("entryentity");
        view.getModel().setValue("supplier", s1.getLong("id"), 0);
        view.getModel().setValue("purlist", p1.getLong("id"), 0);
        context.setView(view);
        PdsVieHelper.setRestBidCountByPurlist(context, used);
        assertEquals(1, view.getModel().getValue("restofbidcount2", 0));
        // A bill count of 0 means no limit, and the label shows the text for that.
        vieBill.set("bidcount", 0);
        PdsVieHelper.setRestofBidCount(context);
        assertEquals("不限制", ((Label) view.getControl("restofbidcount")).getText());
        // a supplier's hall shows the count of its latest quote
        context.setSupplierId(s1.getLong("id"));
        // In a supplier's hall the count is taken from its latest quote, which is 2.
        PdsVieHelper.setBidCount(context);
        assertEquals(2, view.getModel().getValue("bidcount"));
    }
}
