/*
 * Exercises the supplier conformance items: each test saves the records an item reads, runs named
 * items on a project through runItems and checks each row's result id, count and message,
 * sometimes also reading the detail records with detail. The tender helper adds one supplier row
 * to a project, and lawsuitMonitor saves a monitoring scheme plus 甲's business info for the
 * SupCooperate tests. All record building and reading goes through the helpers of ConformTestBase.
 */
package kd.scm.pds.common.conform;

import static kd.scm.pds.common.enums.ConformResultEnums.PASS;
import static kd.scm.pds.common.enums.ConformResultEnums.UNCHECK;
import static kd.scm.pds.common.enums.ConformResultEnums.UNNEEDCHECK;
import static kd.scm.pds.common.enums.ConformResultEnums.UNPASS;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.common.util.DateUtil;

/** Check items on the project's suppliers: their master data, history and risk monitoring. */
class ConformSupplierItemsTest extends ConformTestBase {

    /**
     * Runs all eighteen items on a project that has no tender rows. Only QuoteRegularity is
     * expected to pass; every other item must report that no check is needed, and every count must
     * be zero.
     */
    @Test
    void everyItemOnAProjectWithoutDataNeedsNoCheck() {
        DynamicObject project = saved("src_project", "billno", "P-0");
        String[] names = {"TenderRate", "BidRigging", "SupQuality", "SupPerformance", "SupStatus", "SupAptitude",
            "SupCooperate", "SupplierIP", "BidderRepeat", "LinkInfoRepeat", "TenderTimeNearly", "PriceDiff",
            "NearPrice", "QuoteDispersion", "QuoteSimilarity", "WinningRate", "BidAnomaly", "QuoteRegularity"};
        Map<String, DynamicObject> rows = runItems(project, "0", names);
        for (String name : names) {
            // The item name is passed as the assertion message, so a failure names the item it
            // came from.
            long expected = "QuoteRegularity".equals(name) ? PASS.getId() : UNNEEDCHECK.getId();
            assertEquals(expected, rows.get(name).getLong("entrysysresult.id"), name);
            assertEquals(0, rows.get(name).getInt("count"), name);
        }
    }

    /**
     * Flags are alternating field name and value pairs, e.g. ("isinvite", true, "istender", false)
     * sets two fields. An odd count throws ArrayIndexOutOfBoundsException on flags[i + 1], and a
     * key that is not a String throws ClassCastException.
     */
    private static DynamicObject tender(DynamicObject project, DynamicObject supplier, Object... flags) {
        DynamicObject row = create("src_bidopensupplier", "billid", project, "supplier", supplier);
        for (int i = 0; i < flags.length; i += 2) {
            row.set((String) flags[i], flags[i + 1]);
        }
        return save(row);
    }

    @Test
    void masterDataChecksFailTheSupplierWithTheFinding() {
        DynamicObject project = saved("src_project", "billno", "P-1");
        // 甲 gets this exited status and 乙 none, so only 甲 is expected in the SupStatus message.
        DynamicObject exited = saved("bd_supplierstatus", "id", 880834131733251072L, "name", "已退出");
        DynamicObject a = saved("bd_supplier", "name", "甲", "supplier_status", exited);
        DynamicObject b = saved("bd_supplier", "name", "乙");
        tender(project, a, "istender", true);
        tender(project, b, "istender", true);
        Date now = new Date();
        // 甲's licence expired two months ago and 乙's expires in two months, so only 甲 is listed,
        // with its date formatted as yyyy-MM-dd.
        for (Object[] apt : new Object[][] {{a, "营业执照", DateUtil.addMonth(now, -2)}, {b, "许可证", DateUtil.addMonth(now, 2)}}) {
            DynamicObject srm = create("srm_supplier", "supplier", apt[0]);
            DynamicObject row = srm.getDynamicObjectCollection("entry_aptitude").addNew();
            row.set("aptitudename", apt[1]);
            row.set("dateto", apt[2]);
            save(srm);
        }
        // The two improvement bills differ only in confirmstatus (B for 甲, E for 乙), and the test
        // expects only 甲 to be named.
        saved("srm_improve", "supplier", a, "billstatus", "C", "billdate", now, "confirmstatus", "B");
        saved("srm_improve", "supplier", b, "billstatus", "C", "billdate", now, "confirmstatus", "E");
        // Only 甲 has a problem notice with an entry row in feedback status A; 乙's claim and
        // rectification, both in status C, are not expected to fail it, which gives the count of
        // 1.
        DynamicObject notice = create("pur_problemnotice", "billno", "QN-1", "supplier", a, "billstatus", "C",
                "billdate", now);
        notice.getDynamicObjectCollection("materialentry").addNew().set("feedbackstatus", "A");
        save(notice);
        saved("pur_claim", "supplier", b, "billstatus", "C", "billdate", now, "cfmstatus", "C");
        saved("pur_qualityrectific", "supplier", b, "billstatus", "C", "billdate", now, "verifystatus", "C");
        lawsuitMonitor("高风险");
        // 乙 gets business info without a lawsuit count, so its monitoring row is expected to pass.
        saved("pbd_business_info", "suppliername", "乙");

        // Text after the colon carries an item setting; M1 matches the scheme number saved by
        // lawsuitMonitor.
        Map<String, DynamicObject> rows = runItems(project, "0", "SupStatus", "SupAptitude", "SupPerformance",
                "SupQuality", "SupCooperate:C022423=M1");

        assertItem(rows.get("SupStatus"), UNPASS, 2, "供应商已退出、已失效或已禁用：甲。");
        String expired = new java.text.SimpleDateFormat("yyyy-MM-dd").format(DateUtil.addMonth(now, -2));
        assertItem(rows.get("SupAptitude"), UNPASS, 2, "以下供应商资质信息已过期：甲：营业执照(" + expired + ")。");
        assertItem(rows.get("SupPerformance"), UNPASS, 2, "以下供应商在绩效改善中：甲。");
        assertItem(rows.get("SupQuality"), UNPASS, 1, "以下供应商存在整改中的质量相关单据：甲。");
        assertItem(rows.get("SupCooperate"), UNPASS, 2, "以下供应商合作风险检查不通过：甲。");
        DynamicObjectCollection quality = detail("pds_conformquality", "entryentity.srcbilltype t,entryentity.billno n");
        assertEquals("pur_problemnotice", quality.get(0).getString("t"));
        assertEquals("QN-1", quality.get(0).getString("n"));
        // Rows come back in supplier order: 甲 fails because of its two lawsuits, and 乙 passes.
        DynamicObjectCollection risk = detail("pds_collaboration", "entryentity.supplier.name s,"
                + "entryentity.sysresult.id r,entryentity.subentryentity.reason reason,entryentity.srcbilltype t");
        assertEquals("甲", risk.get(0).getString("s"));
        assertEquals(UNPASS.getId(), risk.get(0).getLong("r"));
        assertEquals("lawsuitcount: 2 > 0", risk.get(0).getString("reason"));
        assertEquals("pbd_monitor_result", risk.get(0).getString("t"));
        assertEquals(PASS.getId(), risk.get(1).getLong("r"));
    }

    /** Monitoring scheme M1 scores lawsuits; 甲 has two, so it gets the failing level (high risk). */
    private static void lawsuitMonitor(String failLevel) {
        // A pass score of 60, with one check item weighted 100 on lawsuitcount. Each call saves
        // new records, so a test calls it only once.
        DynamicObject monitor = create("pbd_monitorscheme", "number", "M1", "passscore", 60, "passresult",
                saved("pbd_monitorlevel", "name", "低风险"), "failresult", saved("pbd_monitorlevel", "name", failLevel));
        DynamicObject check = monitor.getDynamicObjectCollection("entryentity").addNew();
        check.set("checkitem", saved("pbd_checkitem", "name", "诉讼"));
        check.set("checkitemweight", 100);
        check.set("checkfield", "lawsuitcount");
        save(monitor);
        saved("pbd_business_info", "suppliername", "甲", "lawsuitcount", 2);
    }

    @Test
    void riskActionsSetToWarnAndPassLetTheSupplierPassWithAWarning() {
        // The setup is shared by both loop passes; each pass builds its own project, so each run
        // sees a single tender row and a count of 1.
        lawsuitMonitor("高风险");
        // 甲 is high risk; 乙 has no business info, so its monitoring gives no result
        for (String[] supplierAndAction : new String[][] {{"甲", "C022424"}, {"乙", "C022426"}}) {
            DynamicObject project = saved("src_project", "billno", "P-" + supplierAndAction[0]);
            tender(project, saved("bd_supplier", "name", supplierAndAction[0]), "istender", true);
            // A second setting follows after another colon: action C022424=2 for the high-risk 甲,
            // C022426=2 for 乙, which has no result.
            Map<String, DynamicObject> rows = runItems(project, "0", "SupCooperate:C022423=M1:" + supplierAndAction[1] + "=2");
            assertItem(rows.get("SupCooperate"), PASS, 1, "本项目供应商合作风险检查通过（存在预警）。");
        }
    }

    @Test
    void aLevelNamedUncheckedLeavesTheSupplierUnchecked() {
        // The failing level is named 未检, and that level is expected to map to UNCHECK with a
        // message asking for a later recheck.
        lawsuitMonitor("未检");
        DynamicObject project = saved("src_project", "billno", "P-U");
        tender(project, saved("bd_supplier", "name", "甲"), "istender", true);
        Map<String, DynamicObject> rows = runItems(project, "0", "SupCooperate:C022423=M1");
        assertItem(rows.get("SupCooperate"), UNCHECK, 1, "以下供应商风险监控超时或无法获取，请稍后重查：甲。");
    }

    @Test
    void historyChecksCountInvitationsAndJointBidsWithinThePeriod() {
        DynamicObject a = saved("bd_supplier", "name", "甲");
        DynamicObject b = saved("bd_supplier", "name", "乙");
        DynamicObject project = null;
        // Months back, and whether 甲 / 乙 tendered; 乙's third bid was discarded; the last project is too old.
        int[][] history = {{0, 1, 1}, {1, 0, 1}, {2, 0, 1}, {24, 1, 1}};
        for (int[] h : history) {
            DynamicObject p = saved("src_project", "billdate", DateUtil.addMonth(new Date(), -h[0]));
            // The first, current-month project is kept, and the items run on it.
            project = project == null ? p : project;
            tender(p, a, "isinvite", true, "istender", h[1] == 1);
            // Only the project from two months back has 乙's bid discarded.
            tender(p, b, "isinvite", true, "istender", h[2] == 1, "isdiscard", h[0] == 2 ? "1" : "0");
        }

        Map<String, DynamicObject> rows = runItems(project, "0", "TenderRate", "BidRigging");

        // Within the period lie the projects from 0, 1 and 2 months back: 甲 was invited 3 times
        // and tendered once, 1/3 ≈ 33% ≤ 60%, so it fails; 乙 tendered all 3. The 24-month project
        // is not counted.
        assertItem(rows.get("TenderRate"), UNPASS, 2, "以下供应商应标率 ≤ 60%：甲。");
        DynamicObjectCollection rates = detail("pds_tender_rate",
                "entryentity.supplier.name s,entryentity.count c,entryentity.count2 c2,entryentity.count3 c3");
        // Each part reads supplier: invitations/tenders/discards, so 乙's 1 in the last place is
        // its discarded bid.
        assertEquals("甲:3/1/0 乙:3/3/1", rates.stream().map(r -> r.getString("s") + ":" + r.getInt("c") + "/"
                + r.getInt("c2") + "/" + r.getInt("c3")).collect(Collectors.joining(" ")));
        assertEquals(UNPASS.getId(), rows.get("BidRigging").getLong("entrysysresult.id"));
        assertEquals(1, rows.get("BidRigging").getInt("count"));
        // BidRigging reports a count of 1 and two supplier rows in its detail.
        assertEquals(2, detail("pds_bid_rigging", "entryentity.supplier.fbasedataid.id s").size());
    }
}
