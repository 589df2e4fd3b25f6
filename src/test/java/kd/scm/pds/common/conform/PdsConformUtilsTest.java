/*
 * Tests PdsConformUtils helpers and the FPGrowth miner: frequent itemsets at a support ratio,
 * comparing awarded amounts with a project's budget, and deriving a check bill's header control
 * type and result from its entry rows. It also runs one query handler through conformQuery.
 * Recorder is that handler: it writes the project's number into the field map and appends "?" when
 * the context's project id differs from the bill's id.
 */
package kd.scm.pds.common.conform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pds.common.conform.plugin.FPGrowth;
import kd.scm.pds.common.enums.ConformResultEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;

class PdsConformUtilsTest extends ConformTestBase {

    @Test
    void fpGrowthCountsItemsetsOfFrequentItemsLongestFirst() {
        // Four transactions at 0.5 support need a count of 2. A has 3, B and C 2 each and D 1, so
        // A, B, C, A+B and A+C are frequent.
        FPGrowth fp = new FPGrowth(List.of(List.of("A", "B"), List.of("A", "B", "C"), List.of("A", "C"),
                List.of("D")), 0.5);
        fp.mineFrequentItemsets();
        Map<Set<String>, Integer> found = new HashMap<>();
        fp.getFrequentItemsets().forEach((k, v) -> found.put(new HashSet<>(k), v));
        assertEquals(3, found.get(Set.of("A")));
        assertEquals(2, found.get(Set.of("A", "B")));
        assertEquals(2, found.get(Set.of("A", "C")));
        assertEquals(5, found.size(), found.toString()); // not D, B+C or A+B+C: once each, below 2 of 4
        // The sorted list puts the two pairs first and then the singles, with A, the single of
        // highest count, at index 2.
        assertEquals(2, fp.getSortedItemsets().get(0).getKey().size());
        assertEquals(List.of("A"), fp.getSortedItemsets().get(2).getKey());
    }

    @Test
    void budgetVerifyComparesAwardsWithTheRatioOfTheBudget() {
        DynamicObject project = saved("src_project", "taxtype", "2", "sourceamount", 1000, "amount", 1130,
                "sceneamount", 900, "scenetaxamount", 1017);
        long projectId = project.getLong("id");
        DynamicObject s1 = saved("bd_supplier", "name", "甲");
        saved("src_decisionsumsup", "project", project, "supplier", s1, "amount", 600, "taxamount", 678);
        saved("src_decisionsumsup", "project", project, "supplier", s1, "amount", 500, "taxamount", 565);
        saved("src_decisionsumsup", "project", project, "supplier", saved("bd_supplier", "name", "乙"),
                "amount", 800, "taxamount", 904);

        Map<String, String> control = new HashMap<>(PdsConformUtils.getBudgetControlMap("pds_extplugin", "X"));
        assertEquals(Map.of("budgetSource", "1", "budgetDimension", "1", "compareType", "<=", "budgetRatio", "100"),
                control);
        control.put("budgetSource", "2");
        control.put("budgetDimension", "2");
        // With budget source "2" the budget comes out as 1000, the project's sourceamount, rather
        // than amount 1130 or either scene amount.
        BigDecimal budget = PdsConformUtils.getBudgetAmount(projectId, control);
        assertEquals(0, budget.compareTo(new BigDecimal(1000)));
        // Dimension "2" keys awards by "supplierId|name" and sums the untaxed amounts, so the
        // first supplier gets 600 + 500 = 1100.
        Map<String, BigDecimal> awards = PdsConformUtils.getDecisionAmount(projectId, control);
        assertEquals(0, awards.get(s1.getLong("id") + "|甲").compareTo(new BigDecimal(1100)));

        // Under "<=" at ratio 100, 1100 exceeds 1000, so the first supplier fails, while the
        // second's 800 passes and is not named.
        String message = PdsConformUtils.budgetVerify(control, awards, budget).toString();
        assertTrue(message.startsWith("甲预算金额校验不通过"));
        assertFalse(message.contains("乙"));
        saved("src_decision", "id", projectId, "sumamount", 950, "sumtaxamount", 1070);
        control.put("budgetDimension", "1");
        // Dimension "1" keys the whole project as "projectId|" and takes sumamount 950 from the
        // src_decision whose id equals the project's.
        assertEquals(0, PdsConformUtils.getDecisionAmount(projectId, control).get(projectId + "|")
                .compareTo(new BigDecimal(950)));

        control.put("compareType", "><");
        control.put("budgetRatio", "90");
        // With "><" at ratio 90 and a budget of 1000, 900 and 1900 fail while 1099 and 1100 pass,
        // and a zero award passes too.
        assertFalse(PdsConformUtils.isVerifyOk(control, new BigDecimal(900), budget));
        assertTrue(PdsConformUtils.isVerifyOk(control, new BigDecimal(1099), budget));
        assertTrue(PdsConformUtils.isVerifyOk(control, new BigDecimal(1100), budget));
        assertFalse(PdsConformUtils.isVerifyOk(control, new BigDecimal(1900), budget));
        assertTrue(PdsConformUtils.isVerifyOk(control, BigDecimal.ZERO, budget));
    }

    @Test
    void aForbidItemFailingDecidesTheHeaderResult() {
        DynamicObject bill = create("pds_conformbill");
        ExtPluginContext context = new ExtPluginContext();
        context.setTargetObj(bill);
        String[][] items = {{"1", "UNPASS"}, {"2", "PASS"}};
        for (String[] item : items) {
            DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
            row.set("controltype2", item[0]);
            row.set("entrysysresult", ConformResultEnums.valueOf(item[1]).getId());
        }
        // Row one is a "1" item that failed and row two a "2" item that passed, and the header
        // takes control type "1" with an unpassed result.
        PdsConformUtils.setConformStatus(context, "sysresult");
        assertEquals("1", bill.getString("controltype"));
        assertEquals(ConformResultEnums.UNPASS.getId(), bill.getLong("sysresult_id"));

        bill.getDynamicObjectCollection("entryentity").get(1).set("entrysysresult", ConformResultEnums.UNCHECK.getId());
        // Re-running after the "2" row is marked unchecked moves the header control type to "2".
        PdsConformUtils.setConformStatus(context, "sysresult");
        assertEquals("2", bill.getString("controltype"));
    }

    @Test
    void conformQueryRunsOneHandlerOnTheProject() {
        DynamicObject project = saved("src_project", "billno", "P-9");
        // conformQuery sets the bill id to 77 but the project id to the project's own id, which
        // the missing "?" in the recorded number shows.
        ExtPluginContext context = PdsConformUtils.conformQuery(project, 77L, Recorder.class.getName());
        assertEquals(77L, context.getBillId());
        assertEquals("P-9", ((Map<?, ?>) context.getParamMap2().get("fieldid")).get("billno"));
    }

    /** A query handler as an app hands it in: it records the project's number into the field map. */
    public static class Recorder implements kd.scm.pds.common.extplugin.IExtPluginHandler {
        /**
         * The field map comes back as a plain Map and is written to, hence the unchecked cast.
         */
        @SuppressWarnings("unchecked")
        @Override
        public void process(ExtPluginContext context) {
            ((Map<String, Object>) context.getParamMap2().get("fieldid")).put("billno",
                    context.getBillObj().getString("billno") + (context.getProjectId() == context.getBillObj().getLong("id") ? "" : "?"));
        }
    }
}
