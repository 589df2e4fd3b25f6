/*
 * Runs PdsDataSourceExecutor against data-source configs saved for test_mainbill. Each entry row
 * names a target key and where its rows come from: a source bill queried by a key field shared
 * with the main bill, a plugin, or nothing. Helpers save configs and source bills. The tests then
 * check the rows, field maps, dynamic columns, combo captions, base-data entities and warnings
 * gathered per target, and also how a scheme is chosen and which source a plugin overrides. The
 * nested Plugin keeps the context it received in a static field, so it can be inspected after
 * execute returns.
 */
package kd.scm.pds.common.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.pds.common.mob.IPdsMobDataHandler;
import kd.scm.pds.common.mob.PdsMobDataContext;
import kd.scm.pds.common.testsupport.StandInTest;

public class PdsDataSourceExecutorTest extends StandInTest {

    /**
     * Entity-object record looked up by number, used as the main and source business objects.
     */
    public static DynamicObject entity(String number) {
        return saved("bos_entityobject", "number", number);
    }

    /** A config for test_mainbill, audited and enabled, with the given entry rows (targettype, targetkey, src...). */
    public static DynamicObject config(String entryType, Object[]... rows) {
        DynamicObject main = entity("test_mainbill");
        // The same main object serves as both main and business object, and the config is saved
        // enabled and with status C.
        DynamicObject cfg = create("pds_datasource", "number", "DS1", "mainobject", main, "bizobject", main,
                "entrytype", entryType, "enable", "1", "status", "C");
        DynamicObjectCollection entries = cfg.getDynamicObjectCollection("entryentity");
        for (Object[] kv : rows) {
            DynamicObject row = entries.addNew();
            // Each row array alternates field names and values.
            for (int i = 0; i < kv.length; i += 2) {
                row.set((String) kv[i], kv[i + 1]);
            }
        }
        return save(cfg);
    }

    /**
     * Saves one source bill per call with the given project and amount and grade 1. It adds one
     * entry row of qty 1 per material number, so with no materials the bill has no entry rows.
     */
    public static DynamicObject srcBill(long project, String amount, String... materials) {
        DynamicObject bill = create("test_srcbill", "project", project, "amount", new BigDecimal(amount), "grade", "1");
        for (String m : materials) {
            DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
            row.set("material", saved("bd_material", "number", m));
            row.set("qty", BigDecimal.ONE);
        }
        return save(bill);
    }

    static List<Object> amounts(List<DynamicObject> rows) {
        // Amounts are printed without trailing zeros so lists of rows compare as strings.
        return rows.stream().map(r -> r.getBigDecimal("amount").stripTrailingZeros().toPlainString())
                .collect(Collectors.toList());
    }

    @Test
    void executeQueriesFiltersOrdersExpandsAndCollectsColumns() {
        DynamicObject src = entity("test_srcbill");
        DynamicObject order = saved("pds_orderby", "number", "O1", "orderby", "amount desc");
        // Project 7 has bills of 3, 9 and 6: the 9 has two materials and the 6 has none. The bill
        // of project 8 is expected to stay out.
        srcBill(7, "3", "M1");
        srcBill(7, "9", "M2", "M3");
        srcBill(7, "6");
        srcBill(8, "50", "M9");
        // The heads target keeps amounts at or above the main bill's minamount and maps three
        // fields, one of them hidden. items expands billentry rows, and nosrc names no source at
        // all.
        config("3",
                new Object[] {"targettype", "1", "targetkey", "heads", "srcbizobject", src, "sourcekey", "project",
                        "mainkey", "project", "orderby", order,
                        "match_json", "[{\"matchenable\":true,\"matchtype\":\"ge\",\"queryfield\":\"minamount\","
                                + "\"valuefield\":\"amount\",\"matchdegree\":1}]",
                        "field_json", "[{\"targetfield\":\"total\",\"sourcefield\":\"amount\",\"colname\":{\"zh_CN\":\"金额\"},"
                                + "\"colwidth\":120,\"datatype\":\"3\"},{\"sourcefield\":\"grade\"},"
                                + "{\"targetfield\":\"hidden\",\"sourcefield\":\"supplier\",\"visible\":false}]"},
                new Object[] {"targettype", "1", "targetkey", "items", "srcbizobject", src, "sourcekey", "project",
                        "mainkey", "project", "bizentrykey", "billentry", "orderby", order,
                        "field_json", "[{\"targetfield\":\"billentry.mat\",\"sourcefield\":\"billentry.material\","
                                + "\"basedataentity\":\"bd_material\"}]"},
                new Object[] {"targettype", "1", "targetkey", "nosrc"});
        // The main bill matches on project 7 with a minimum of 5.
        DynamicObject bill = create("test_mainbill", "project", 7L, "minamount", new BigDecimal("5"));

        PdsDataSourceResult result = PdsDataSourceExecutor.execute("test_mainbill", bill, null);

        // The bill of 3 fails the minimum of 5, and the rest come back by amount descending: 9
        // then 6.
        assertEquals(List.of("9", "6"), amounts(result.getEntryDataMap().get("heads")));
        assertEquals(PdsDataSourceResult.Source.BIZOBJECT, result.getSource("heads"));
        // A field without targetfield maps to its own source name, and the hidden supplier field
        // is left out of the map.
        assertEquals(Map.of("total", "amount", "grade", "grade"), result.getFieldMaps("heads"));
        assertEquals("优", result.getComboCaptions("heads").get("grade").get("1"));
        List<String> mats = new ArrayList<>();
        for (DynamicObject row : result.getEntryDataMap().get("items")) {
            mats.add(row.getString("material.number"));
        }
        // Entry rows follow bill order: 9 contributes M2 and M3, 6 contributes none, then 3 gives
        // M1.
        assertEquals(List.of("M2", "M3", "M1"), mats);
        // The billentry prefix is dropped from the names in both the field map and the base-data
        // entity map.
        assertEquals(Map.of("mat", "material"), result.getFieldMaps("items"));
        assertEquals(Map.of("material", "bd_material"), result.getBasedataEntities("items"));
        assertTrue(result.getWarnings().isEmpty());
        // A target with neither a source object nor a plugin yields Source.NONE.
        assertEquals(PdsDataSourceResult.Source.NONE, result.getSource("nosrc"));
        assertEquals("3", result.getEntryType());
        List<PdsDynColumnDef> cols = result.getDynColumns("heads");
        assertEquals("total", cols.get(0).getKey());
        // Column names come from the zh_CN entry of colname. Only total and grade get columns; the
        // invisible field gets none.
        assertEquals("金额", cols.get(0).getName());
        assertEquals(2, cols.size());
        assertEquals(List.of("mat"), result.getDynColumns("items").stream().map(PdsDynColumnDef::getKey)
                .collect(Collectors.toList()));

        // Restricted to one target, only items is resolved.
        PdsDataSourceResult one = PdsDataSourceExecutor.executeForTarget("test_mainbill", bill, null, "items");
        assertEquals(List.of("items"), new ArrayList<>(one.getEntryDataMap().keySet()));
        // Without a bill no rows are fetched, yet the column definitions are still built.
        PdsDataSourceResult profile = PdsDataSourceExecutor.loadProfile("test_mainbill");
        assertTrue(profile.getEntryDataMap().isEmpty());
        assertEquals(2, profile.getDynColumns("heads").size());
    }

    @Test
    void theSchemeMatchingTheBillWinsOverThePlainLookup() {
        // Two enabled configs for the same main bill, DS1 with entry type 1 and DS2 with type 2,
        // plus a pds_datasource_filter scheme ordered by number descending.
        config("1");
        DynamicObject second = config("2");
        second.set("number", "DS2");
        save(second);
        saved("pds_extfilter", "number", "pds_datasource_filter", "orderby", "number desc", "status", "C", "enable", "1");

        // With a bill the scheme applies and DS2 comes first under number desc; with a null bill
        // the plain lookup returns DS1.
        assertEquals("2", PdsDataSourceExecutor.execute("test_mainbill", create("test_mainbill"), null).getEntryType());
        assertEquals("1", PdsDataSourceExecutor.execute("test_mainbill", null, null).getEntryType());
    }

    @Test
    void aTargetNamingAFieldTheSourceLacksGetsAWarningAndTheOthersStillResolve() {
        DynamicObject src = entity("test_srcbill");
        srcBill(7, "3");
        // bad links on a source field that does not exist; good uses project as usual.
        config("1",
                new Object[] {"targettype", "1", "targetkey", "bad", "srcbizobject", src, "sourcekey", "nosuchfield",
                        "mainkey", "project"},
                new Object[] {"targettype", "1", "targetkey", "good", "srcbizobject", src, "sourcekey", "project",
                        "mainkey", "project"});

        PdsDataSourceResult result = PdsDataSourceExecutor.execute("test_mainbill", create("test_mainbill", "project", 7L), null);

        // The warning is keyed by the failing target and mentions the missing field. Only that
        // target has one, and good still returns the bill of amount 3.
        assertTrue(result.getWarnings().get("bad").contains("nosuchfield"));
        assertEquals(List.of("bad"), new ArrayList<>(result.getWarnings().keySet()));
        assertEquals(List.of("3"), amounts(result.getEntryDataMap().get("good")));
    }

    /**
     * Returns one source row whose amount equals the main bill's project id. The static field is
     * shared across calls and holds only the last context.
     */
    public static class Plugin implements IPdsDataSourcePlugin {
        static PdsDataSourceContext seen;

        @Override
        public List<DynamicObject> fetchData(PdsDataSourceContext context) {
            seen = context;
            // Cast to Long because the main bill's project was set as a long value.
            long project = (Long) context.getBillObj().get("project");
            return List.of(create("test_srcbill", "amount", BigDecimal.valueOf(project)));
        }
    }

    /**
     * Older-style handler whose getData fills the context rows with one row of amount 10; its
     * other hooks do nothing.
     */
    public static class Legacy implements IPdsMobDataHandler {
        @Override
        public void initContext(PdsMobDataContext context) {
        }

        @Override
        public void getData(PdsMobDataContext context) {
            context.setRows(new DynamicObject[] {create("test_srcbill", "amount", BigDecimal.TEN)});
        }

        @Override
        public void setData(PdsMobDataContext context) {
        }
    }

    @Test
    void pluginsFetchFirstAndLegacyHandlersAreAdapted() {
        DynamicObject src = entity("test_srcbill");
        srcBill(7, "1");
        // Plugin records name classes by their full name; a third one names String, which does not
        // implement either interface.
        DynamicObject plugin = saved("pds_extplugin", "number", "P", "pluginname", Plugin.class.getName());
        DynamicObject legacy = saved("pds_extplugin", "number", "L", "pluginname", Legacy.class.getName());
        // byplugin also names a source object, yet its plugin supplies the rows. bylegacy has only
        // the legacy handler. fallback's class serves neither way, so its source object is queried
        // instead.
        config("1",
                new Object[] {"targettype", "1", "targetkey", "byplugin", "extplugin", plugin, "srcbizobject", src,
                        "extparam", "{\"k\":1}"},
                new Object[] {"targettype", "1", "targetkey", "bylegacy", "extplugin", legacy},
                new Object[] {"targettype", "1", "targetkey", "fallback", "extplugin",
                        saved("pds_extplugin", "number", "X", "pluginname", String.class.getName()),
                        "srcbizobject", src});
        DynamicObject bill = create("test_mainbill", "project", 7L);

        PdsDataSourceResult result = PdsDataSourceExecutor.execute("test_mainbill", bill, null);

        // The plugin returns 7, the main bill's project, and not the source bill's 1.
        assertEquals(List.of("7"), amounts(result.getEntryDataMap().get("byplugin")));
        assertEquals(PdsDataSourceResult.Source.PLUGIN, result.getSource("byplugin"));
        assertEquals("test_mainbill", Plugin.seen.getMainBill());
        assertEquals("test_srcbill", Plugin.seen.getSrcBizObject());
        assertEquals("{\"k\":1}", Plugin.seen.getParamJson());
        assertSame(bill, Plugin.seen.getBillObj());
        // The legacy rows come through as 10, and fallback finds the source bill of amount 1 by
        // project.
        assertEquals(List.of("10"), amounts(result.getEntryDataMap().get("bylegacy")));
        assertEquals(List.of("1"), amounts(result.getEntryDataMap().get("fallback")));
        assertEquals(PdsDataSourceResult.Source.BIZOBJECT, result.getSource("fallback"));
        // The plugin target has no field JSON, so it gets no dynamic columns.
        assertTrue(result.getDynColumns("byplugin").isEmpty());
    }
}
