/*
 * Checks the form-scanning and text-matching helpers of the data-source package. scanTargets and
 * scanTargetsDirect list a form's fields, entries and panels as PdsTarget values, and keys
 * flattens each one to "type:key" for comparison. The last two tests check
 * PdsFieldMatchUtils.leftMatch and PdsJsonRowUtils, which read rule rows stored as JSON text.
 */
package kd.scm.pds.common.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.scm.pds.common.datasource.PdsTargetScanUtils.PdsTarget;
import kd.scm.pds.common.testsupport.StandInTest;

class PdsTargetScanUtilsTest extends StandInTest {

    /**
     * Joins type and key so that one string comparison checks both the kind of each target and the
     * order of the list.
     */
    static List<String> keys(List<PdsTarget> targets) {
        List<String> out = new ArrayList<>();
        for (PdsTarget t : targets) {
            out.add(t.getType() + ":" + t.getKey());
        }
        return out;
    }

    @Test
    void scanTargetsListsFieldsEntriesAndPanels() {
        // As asserted, type 3 marks header fields, 1 an entry and 2 a panel; fields come first,
        // then entries, then panels.
        List<PdsTarget> targets = PdsTargetScanUtils.scanTargets("test_srcbill");
        assertEquals(List.of("3:project", "3:supplier", "3:amount", "3:currency", "3:grade",
                "1:billentry", "2:attachmentpanel"),
                keys(targets));
        assertEquals("附件", targets.get(6).getName());
        // scanTargetsDirect must give the same list as scanTargets for this form.
        assertEquals(keys(targets), keys(PdsTargetScanUtils.scanTargetsDirect("test_srcbill")));
    }

    @Test
    void scanTargetsDirectReadsTheLayoutOfAFormWithoutEntries() {
        // For a form with no entries or fields, the direct scan still finds the panel and the tab,
        // in that order.
        assertEquals(List.of("2:mobattach", "1:customtab"), keys(PdsTargetScanUtils.scanTargetsDirect("test_mobform")));
    }

    @Test
    void leftMatchPicksTheLongestCaseInsensitivePrefix() {
        // Each name in the first list maps to the longest candidate from the second list that is a
        // case-insensitive prefix of it. Customer1 matches both cust and customer and gets
        // customer; qty gets QTY; price matches nothing and is left out of the map.
        Map<String, String> map = PdsFieldMatchUtils.leftMatch(List.of("Customer1", "qty", "price"),
                List.of("cust", "customer", "QTY"));
        assertEquals(Map.of("Customer1", "customer", "qty", "QTY"), map);
    }

    @Test
    void jsonRowHelpersReadRulesFlagsAndLocalizedText() {
        List<Map<String, Object>> rows = PdsJsonRowUtils.parseJsonRows(
                "[{\"on\":\"Y\",\"n\":\"12\",\"name\":{\"en_US\":\"Amount\",\"zh_CN\":\"金额\"},\"visible\":\"0\"},"
                        + "{\"on\":2,\"n\":\"x\",\"visible\":\"FALSE\"}]");
        assertEquals(2, rows.size());
        // mapBool takes the string "Y" as true but the number 2 as false.
        assertEquals(true, PdsJsonRowUtils.mapBool(rows.get(0), "on"));
        assertEquals(false, PdsJsonRowUtils.mapBool(rows.get(1), "on"));
        // mapInt parses "12" as 12 and gives 0 for the text "x" rather than throwing.
        assertEquals(12, PdsJsonRowUtils.mapInt(rows.get(0), "n"));
        assertEquals(0, PdsJsonRowUtils.mapInt(rows.get(1), "n"));
        assertEquals(true, PdsJsonRowUtils.isRowVisible(rows.get(0)));
        assertEquals(false, PdsJsonRowUtils.isRowVisible(rows.get(1)));
        // With the request language set to Locale.US, mapLocaleStr picks the en_US entry of the
        // localized name map.
        RequestContext.get().setLang(java.util.Locale.US);
        assertEquals("Amount", PdsJsonRowUtils.mapLocaleStr(rows.get(0), "name"));
        // A JSON object where an array is expected gives an empty row list, and an array where an
        // object is expected gives an empty parameter map.
        assertEquals(List.of(), PdsJsonRowUtils.parseJsonRows("{\"a\":1}"));
        assertEquals(Map.of("k", 1), PdsJsonRowUtils.parseParamJson("{\"k\":1}"));
        assertEquals(Map.of(), PdsJsonRowUtils.parseParamJson("[1]"));
    }
}
