/*
 * Tests `ExtFilterUtils` filter builders by running each built `QFilter` against saved
 * `pds_validatorconfig` rows and comparing the ids that come back. The cases cover a full scheme
 * filter (grid condition plus field match plus plugin), field-match rules, multi-basedata and
 * string builders that let empty values pass, date scopes, resolving ids from the context or bill,
 * and matching plugin rows to source types. `ids` orders results by the "order" field, so each
 * expected list follows the order numbers given to `config`.
 */
package kd.scm.pds.common.extfilter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.testsupport.StandInTest;

class ExtFilterUtilsTest extends StandInTest {

    static List<Long> ids(QFilter filter) {
        // A null filter queries every row. Ordering by "order" keeps list comparisons
        // deterministic.
        return QueryServiceHelper.query("pds_validatorconfig", "id", null == filter ? null : filter.toArray(), "order")
                .stream().map(r -> r.getLong("id")).collect(Collectors.toList());
    }

    /**
     * Adds one `sourcetype` multi-basedata entry per given type; with none given, the row has no
     * source types.
     */
    static long config(String operation, String remark, int order, DynamicObject... sourceTypes) {
        DynamicObject row = create("pds_validatorconfig", "operation", operation, "remark", remark, "order", order);
        for (DynamicObject type : sourceTypes) {
            row.getDynamicObjectCollection("sourcetype").addNew().set("fbasedataid", type);
        }
        return save(row).getLong("id");
    }

    @Test
    void extQFiltersJoinGridFieldMatchAndPlugins() {
        // Only `kept` passes all three parts. Its operation is "submit" (grid condition), its
        // remark "P-1" equals the number of the project parameter (field match), and its id is not
        // the excluded one (plugin). The row numbered P-2 and the audit row fail one part each.
        long kept = config("submit", "P-1", 1);
        long excluded = config("submit", "P-1", 2);
        config("submit", "P-2", 3);
        config("audit", "P-1", 4);
        DynamicObject scheme = SchemeFilterUtilsTest.scheme("src_placeonfile", "pds_validatorconfig");
        scheme.set("bizobject", SchemeFilterUtilsTest.entityObject("src_project"));
        save(scheme);
        Map<String, Object> param = new HashMap<>();
        param.put("project", saved("bos_org", "number", "P-1"));
        param.put("exclude", excluded);

        assertEquals(List.of(kept), ids(ExtFilterUtils.getExtQFilters("pds_extfilter", "src_placeonfile", null, param)));
    }

    @Test
    void fieldMatchRulesForMissingAndMultiValues() {
        DynamicObject typeA = saved("pds_sourcetype", "number", "A");
        DynamicObject typeB = saved("pds_sourcetype", "number", "B");
        // Remarks are "" (blank), "x" and "y", and the bill's `number` is compared to them.
        long blank = config("submit", "", 1);
        long withA = config("submit", "x", 2, typeA);
        long withB = config("submit", "y", 3, typeB);
        DynamicObject scheme = create("pds_extfilter", "number", "S");
        DynamicObject row = scheme.getDynamicObjectCollection("entryentity_field").addNew();
        row.set("queryfield", "remark");
        row.set("queryfieldtype", "TextEdit");
        row.set("valuefield", "number");
        row.set("valuefieldtype", "TextEdit");
        row.set("matchtype", "=");

        // No value on the bill: the query field must be empty, unless fieldenable is set.
        ExtFilterContext context = new ExtFilterContext();
        // A `bos_org` with no number gives a filter that accepts only rows with an empty remark,
        // so only `blank` is returned.
        ExtFilterUtils.getFieldMatchQFilter(context, scheme, create("bos_org"));
        assertEquals(List.of(blank), ids(context.getQfilter()));
        row.set("fieldenable", true);
        context = new ExtFilterContext();
        ExtFilterUtils.getFieldMatchQFilter(context, scheme, create("bos_org"));
        // With `fieldenable` set, the same missing value adds no filter at all.
        assertNull(context.getQfilter());

        // A multi-basedata value on both sides becomes "in".
        row.set("queryfield", "sourcetype");
        row.set("queryfieldtype", "MulBasedataEdit");
        row.set("valuefield", "sourcetype");
        row.set("valuefieldtype", "MulBasedataEdit");
        row.set("fieldenable", false);
        DynamicObject bill = create("pds_validatorconfig");
        // The bill carries type B only. The "in" filter returns `withB`, and `blank`, which has no
        // source types, is not returned here, unlike with `getMultiBaseDataFilter` below.
        bill.getDynamicObjectCollection("sourcetype").addNew().set("fbasedataid", typeB);
        context = new ExtFilterContext();
        ExtFilterUtils.getFieldMatchQFilter(context, scheme, bill);
        assertEquals(List.of(withB), ids(context.getQfilter()));
        // The all-match variant for type A returns only `withA`.
        assertEquals(List.of(withA), ids(ExtFilterUtils.getMultiBaseDataFilterAllMatch("sourcetype", typeA.getLong("id"))));
    }

    @Test
    void qfilterBuildersTreatEmptyValuesAsMatching() {
        DynamicObject typeA = saved("pds_sourcetype", "number", "A");
        DynamicObject typeB = saved("pds_sourcetype", "number", "B");
        long none = config("submit", "", 1);
        long withA = config("submit", "a,b", 2, typeA);
        long withB = config("submit", "b", 3, typeB);
        long both = config("submit", "c", 4, typeA, typeB);
        long comma = config("submit", ",", 5);
        long commas = config("submit", ",,", 6);

        // Rows with no source types (`none`, `comma`, `commas`) pass alongside rows that contain
        // the id, so `both` appears for A and for B. The builder accepts a single id or a set.
        assertEquals(List.of(none, withA, both, comma, commas), ids(ExtFilterUtils.getMultiBaseDataFilter("sourcetype", typeA.getLong("id"))));
        assertEquals(List.of(none, withB, both, comma, commas),
                ids(ExtFilterUtils.getMultiBaseDataFilter("sourcetype", Set.of(typeB.getLong("id")))));
        // Exact match on "b", with "" and comma-only remarks treated as empty and so matching;
        // "a,b" does not pass. The like variant instead returns both remarks containing "b" and
        // none of the empty ones.
        assertEquals(List.of(none, withB, comma, commas), ids(ExtFilterUtils.getStringFilter("remark", "b")));
        assertEquals(List.of(withA, withB), ids(ExtFilterUtils.getStringLikeFilter("remark", "b")));
        // Names are joined with "、".
        assertEquals("A、B", PdsQFilterHelper.buildNames(List.of("A", "B")));

        // Date scope: whole days from the start day to the end day; one bound alone also filters.
        DynamicObject scope = create("pds_selectexpert", "datefrom", date("2026-03-02 15:00"), "dateto", date("2026-03-05 09:00"));
        // The scope runs from the 2nd at 15:00 to the 5th at 09:00, but it is widened to whole
        // days. The 2nd at 00:00 and the 5th at 23:59 pass; the 1st at 23:59 and the 6th at 00:00
        // do not.
        QFilter days = ExtFilterUtils.getDateScopeFilter(scope, "datefrom", "dateto", "biddate");
        assertEquals(List.of(false, true, true, false), Stream.of("2026-03-01 23:59", "2026-03-02 00:00", "2026-03-05 23:59",
                "2026-03-06 00:00").map(d -> StockFilterPluginsTest.passes(days, "biddate", date(d))).collect(Collectors.toList()));
        // With only the end bound left, an early date such as 2020-01-01 passes.
        scope.set("datefrom", null);
        assertTrue(StockFilterPluginsTest.passes(ExtFilterUtils.getDateScopeFilter(scope, "datefrom", "dateto", "biddate"),
                "biddate", date("2020-01-01 00:00")));
    }

    static Date date(String text) {
        // Parses minute-precision text in the default time zone. A parse failure is rethrown
        // unchecked so `date` can be called inside stream lambdas.
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Test
    void contextAndBillResolversReadParamsThenProject() {
        DynamicObject typeA = saved("pds_sourcetype", "number", "A");
        DynamicObject typeB = saved("pds_sourcetype", "number", "B");
        // The change bill points at the project, which has type A and score type "2", and its own
        // `template` holds type B. Both context slots hold the change.
        DynamicObject project = saved("src_project", "sourcetype", typeA, "scoretype", "2");
        DynamicObject change = saved("src_bidchange", "project", project, "template", typeB);
        ExtFilterContext context = new ExtFilterContext();
        context.setProjectObj(change);
        context.setBillObj(change);

        assertEquals(typeA.getLong("id"), ExtFilterUtils.getSourceTypeIdFromContext(context));
        assertEquals("2", ExtFilterUtils.getScoreTypeFromContext(context));
        // A "sourcetype" entry in the parameter map overrides the id resolved through the project.
        context.getParamMap().put("sourcetype", typeB.getLong("id"));
        assertEquals(typeB.getLong("id"), ExtFilterUtils.getSourceTypeIdFromContext(context));
        assertEquals("src", ExtFilterUtils.getAppId(context));
        assertEquals(typeA.getLong("id"), ExtFilterUtils.getBaseIdFromBillObj(change, "sourcetype"));
        assertEquals(typeA.getLong("id"), ExtFilterUtils.getSourceFlowOrSourceTypeId(change, "sourcetype"));
        assertEquals(typeB.getLong("id"), ExtFilterUtils.getChangeTypeId(change));
        assertEquals(project.getLong("id"), ExtFilterUtils.getProjectObjFromBillObj(change).getLong("id"));
        // A project passed in is returned as the same instance, not reloaded.
        assertSame(project, ExtFilterUtils.getProjectObjFromBillObj(project));
    }

    @Test
    void pluginRowsApplyToTheirSourceTypesUnlessExcluded() {
        DynamicObject typeA = saved("pds_sourcetype", "number", "A");
        DynamicObject typeB = saved("pds_sourcetype", "number", "B");
        DynamicObject typeC = saved("pds_sourcetype", "number", "C");
        // The plugin row lists types A and B under `sourcetype` and type B under `sourcetype2`. A
        // matches; B is listed in both fields and does not match; C, listed in neither, does not
        // match either.
        DynamicObject row = create("pds_extplugin", "number", "N", "pluginname", "app.Plugin");
        row.getDynamicObjectCollection("sourcetype").addNew().set("fbasedataid", typeA);
        row.getDynamicObjectCollection("sourcetype").addNew().set("fbasedataid", typeB);
        row.getDynamicObjectCollection("sourcetype2").addNew().set("fbasedataid", typeB);
        save(row);
        ExtFilterContext context = new ExtFilterContext();
        // The flow id under "srctype" stays fixed while the loop below swaps the "sourcetype"
        // parameter.
        context.getParamMap().put("srctype", saved("pds_flowconfig", "number", "F").getLong("id"));

        assertEquals(List.of(true, false, false), Stream.of(typeA, typeB, typeC).map(type -> {
            context.getParamMap().put("sourcetype", type.getLong("id"));
            return ExtFilterUtils.isMatchSourceTypeAndSourceFlow(context, "app.Plugin", "N");
        }).collect(Collectors.toList()));
    }
}
