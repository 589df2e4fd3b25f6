/*
 * Tests the quote-side compliance items. Each test saves a project with its suppliers, purlist
 * quote rows, award rows, scorer rows or bid-assessment rows, and then runs the named items
 * through runItems. It checks each item row's result, detail count and description with
 * assertItem, and some saved detail rows with detail. Each run reads only what the test saved
 * before it, because runItems rebuilds the scheme and reads back the single conform bill that it
 * produces.
 */
package kd.scm.pds.common.conform;

import static kd.scm.pds.common.enums.ConformResultEnums.PASS;
import static kd.scm.pds.common.enums.ConformResultEnums.UNPASS;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.common.util.ParamUtil;

/** Check items on quotes, scores and awards of the project. */
class ConformQuoteItemsTest extends ConformTestBase {

    /**
     * Application id given to ParamUtil.setParam, whose "contract" parameter the tests set to "1"
     * before running the price items.
     */
    private static final String APP = "0DUM2+6E41IA";

    @Test
    void priceDiffWinningRateAwardAndScoreChecks() {
        ParamUtil.setParam(APP, "contract", "1");
        DynamicObject project = saved("src_project", "billno", "P-1", "taxtype", "2", "sourceamount", 1000);
        DynamicObject a = saved("bd_supplier", "name", "甲");
        DynamicObject b = saved("bd_supplier", "name", "乙");
        // Each row holds a supplier, a price-difference rate and a result: 甲 has 12 and 乙 has −5,
        // both with result "1", and 丙 has 20 with result "2".
        Object[][] quotes = {{a, 12, "1"}, {b, -5, "1"}, {saved("bd_supplier", "name", "丙"), 20, "2"}};
        for (Object[] q : quotes) {
            saved("src_purlistf7", "project", project, "entrystatus", "C", "supplier", q[0], "pricerate", q[1],
                    "result", q[2]);
        }
        saved("src_decisionsumsup", "project", project, "supplier", a, "amount", 1100);
        saved("src_decisionsumsup", "project", project, "supplier", b, "amount", 800);
        DynamicObject task = saved("src_scoretask", "bizstatus", "B");
        DynamicObject closed = saved("src_scoretask", "bizstatus", "E");
        // Each row holds a task, a scorer, an invalid flag and an auto-score flag. Only 评委一 (open
        // task, invalid "1", not auto-scored) is expected in the anomaly message, yet the item is
        // expected to hold two detail rows.
        Object[][] scores = {{task, "评委一", "1", false}, {task, "评委二", "0", false}, {closed, "评委三", "1", false},
            {task, "评委四", "1", true}};
        for (Object[] s : scores) {
            saved("src_scoretask_scorerf7", "project", project, "billid", s[0], "scorer",
                    saved("bos_user", "name", s[1]), "invalid", s[2], "scorerscored", true, "isautoscore", s[3]);
        }

        // Each "PARAM=value" part becomes a scheme parameter of its item, so WinningRate gets two
        // parameters and DecisionAmount gets two. All items run with log type "0".
        Map<String, DynamicObject> rows = runItems(project, "0", "PriceDiff", "WinningRate:C022411=60:C022412=3",
                "DecisionAmount:C022403=2:C022405=2", "BidAnomaly");

        // Only 甲 and 乙 (result "1") give detail rows, hence the count of 2. 甲 at 12 lies outside
        // ±10% and 乙 at −5 lies inside, so only 甲 is named. 丙 at 20 has result "2" and is absent.
        assertItem(rows.get("PriceDiff"), UNPASS, 2, "以下供应商价差率不在合理范围内(±10%)：甲。");
        // Three suppliers quoted and two have result "1", so the rate is 2 of 3 ≈ 66.7%, which
        // reaches 60%. The item fails with one row, and that row's counts read 3/2.
        assertItem(rows.get("WinningRate"), UNPASS, 1, "本项目供应商整体中标率 ≥ 60%。");
        DynamicObject rate = detail("pds_winning_rate", "entryentity.count c,entryentity.count2 c2").get(0);
        assertEquals("3/2", rate.getInt("c") + "/" + rate.getInt("c2"));
        // 甲's award of 1100 exceeds 1000 × 100%, so it fails. 乙's 800 stays within the limit, so
        // the item has two rows and only 甲's text.
        String award = "甲预算金额校验不通过：项目的预估金额：1000.00, 定标的中标金额：1100.00, 控制比率%：100, "
                + "控制方式：中标金额<=预估金额×比率%";
        assertItem(rows.get("DecisionAmount"), UNPASS, 2, "项目定标金额不满足预估金额要求：" + award);
        // Sorting by amount descending puts 甲's 1100 row first.
        assertEquals(award, detail("pds_conformamount", "entryentity.description d,entryentity.amount a",
                "entryentity.amount desc").get(0).getString("d"));
        assertItem(rows.get("BidAnomaly"), UNPASS, 2, "以下评委评分异常：评委一。");
    }

    @Test
    void logTypeDecidesWhichDetailRowsAreKept() {
        ParamUtil.setParam(APP, "contract", "1");
        DynamicObject project = saved("src_project", "billno", "P-3");
        Object[][] quotes = {{"甲", 12, "1"}, {"乙", -5, "1"}, {"丙", 0, "2"}};
        for (Object[] q : quotes) {
            saved("src_purlistf7", "project", project, "entrystatus", "C", "supplier",
                    saved("bd_supplier", "name", q[0]), "pricerate", q[1], "result", q[2]);
        }
        // log type -> kept price-difference rows, kept (passing) winning-rate rows
        int[][] kept = {{1, 1, 0}, {2, 2, 1}, {3, 0, 0}};
        // Log type "1" keeps only failing rows: 甲's price difference, and no winning-rate row
        // because that item passes. Type "2" keeps every row and type "3" keeps none. The item
        // results are the same under all three types.
        for (int[] k : kept) {
            Map<String, DynamicObject> rows = runItems(project, String.valueOf(k[0]), "PriceDiff", "WinningRate:C022412=3");
            assertEquals(UNPASS.getId(), rows.get("PriceDiff").getLong("entrysysresult.id"));
            assertEquals(PASS.getId(), rows.get("WinningRate").getLong("entrysysresult.id"));
            assertEquals(List.of(k[1], k[2]), List.of(rows.get("PriceDiff").getInt("count"),
                    rows.get("WinningRate").getInt("count")), "log type " + k[0]);
        }
    }

    /** Stored bid-assessment rows of one item (average 100), returning their ids in quote order. */
    private static List<Long> assessed(DynamicObject project, int... quotes) {
        // One shared purlist row makes all assessments belong to the same item.
        DynamicObject purlist = saved("src_purlistf7", "project", project);
        List<Long> ids = new ArrayList<>();
        // Names are taken by position, so at most three quotes can be passed.
        String[] names = {"甲", "乙", "丙"};
        for (int i = 0; i < quotes.length; i++) {
            ids.add(saved("src_bidassess_biz", "billid", project, "purlist", purlist, "materialname", "M",
                    "supplier", saved("bd_supplier", "name", names[i]), "bizamount", quotes[i], "avgvalue", 100)
                    .getLong("id"));
        }
        return ids;
    }

    /**
     * Maps each detail row, in stored order, back to the bid-assessment id it came from, so the
     * test can compare it with the ids from assessed.
     */
    private static List<Long> sourceIds(String compKey) {
        return detail(compKey, "entryentity.srcbillid i").stream().map(r -> r.getLong("i")).collect(Collectors.toList());
    }

    @Test
    void dispersionRegularityAndSimilarityOfOneItemsQuotes() {
        DynamicObject project = saved("src_project", "billno", "P-2");
        // The quotes are 甲 140, 乙 60 and 丙 100 against an average of 100.
        List<Long> ids = assessed(project, 140, 60, 100);

        Map<String, DynamicObject> rows = runItems(project, "0", "QuoteDispersion", "QuoteRegularity",
                "QuoteSimilarity:C022415=60");

        // The deviations of 40, −40 and 0 give a standard deviation of at most 40, which is at
        // least 20% of 100. 甲 and 乙 deviate by 40, so they fail. 丙 deviates by 0, so its row (the
        // second stored row) passes.
        assertItem(rows.get("QuoteDispersion"), UNPASS, 3, "以下供应商报价的相对标准差 ≥ 20%，且偏差≥标准差：乙、甲。");
        DynamicObjectCollection dispersion = detail("pds_quote_dispersion", "entryentity.supplier.name s,"
                + "entryentity.sysresult.id r");
        assertEquals(PASS.getId(), dispersion.get(1).getLong("r"));
        // In ascending price order 乙 60, 丙 100, 甲 140, each step is 40, so the three quotes are
        // reported as regular in that order.
        assertItem(rows.get("QuoteRegularity"), UNPASS, 3, "以下供应商报价规律值偏差率 ≤ 1%，可能存在规律性：乙_丙_甲。");
        assertEquals(List.of(ids.get(1), ids.get(2), ids.get(0)), sourceIds("pds_quote_regularity"));
        // Pairs are adjacent in price order: 乙_丙 and 丙_甲. Each pair gives two rows, so there are
        // four source ids and 丙 appears twice.
        assertItem(rows.get("QuoteSimilarity"), UNPASS, 4, "以下供应商报价相似度 ≥ 60%：乙_丙、丙_甲。");
        assertEquals(List.of(ids.get(1), ids.get(2), ids.get(2), ids.get(0)), sourceIds("pds_quote_similarity"));
    }
}
