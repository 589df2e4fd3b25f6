/*
 * Tests `SchemeFilterUtils` against saved `pds_validatorconfig` rows, using a `pds_extfilter`
 * scheme that combines a grid condition, a field match of `remark` against the bill's `number`,
 * and a plug-in row, with results ordered by the `order` field. The `scheme`, `entityObject` and
 * `CONDITION` helpers are reused by the other ext-filter tests. Results can be asked for by scheme
 * number with a bill and parameters, by business object, or through an `ExtFilterContext`.
 */
package kd.scm.pds.common.extfilter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.testsupport.StandInTest;

class SchemeFilterUtilsTest extends StandInTest {

    /** A scheme plug-in as an app registers it: drops the record named by the "exclude" parameter. */
    public static class ExcludePlugin implements IExtFilterPlugin<ExtFilterContext> {
        @Override
        public Map<String, Object> getQFilter(ExtFilterContext context) {
            Object id = context.getParamMap().get("exclude");
            return null == id ? null : getQFilterMap(new QFilter("id", "!=", id), new StringBuilder("not " + id));
        }
    }

    /**
     * Grid condition in filter-grid JSON: `operation` equals "submit".
     */
    static final String CONDITION = "{\"filterRow\":[{\"fieldName\":\"operation\",\"compareType\":\"=\",\"value\":[\"submit\"]}]}";

    static DynamicObject entityObject(String number) {
        return saved("bos_entityobject", "number", number);
    }

    /** pds_extfilter scheme: grid condition, a field-match row remark = bill.number, and the plug-in row. */
    static DynamicObject scheme(String number, String baseData) {
        // Status "C", enable "1" and `orderby` "order" are set on the scheme; the context test
        // reads the order-by back from here.
        DynamicObject scheme = create("pds_extfilter", "number", number, "basedata", entityObject(baseData),
                "condition_tag", CONDITION, "orderby", "order", "status", "C", "enable", "1");
        DynamicObject match = scheme.getDynamicObjectCollection("entryentity_field").addNew();
        match.set("queryfield", "remark");
        match.set("queryfieldtype", "TextEdit");
        match.set("queryfieldname", "Remark");
        match.set("valuefield", "number");
        match.set("valuefieldtype", "TextEdit");
        match.set("matchtype", "=");
        DynamicObject plugin = scheme.getDynamicObjectCollection("entryentity").addNew();
        plugin.set("pluginname", ExcludePlugin.class.getName());
        plugin.set("entryenable", true);
        return save(scheme);
    }

    static long config(String operation, String remark, int order, DynamicObject bizObject) {
        return saved("pds_validatorconfig", "operation", operation, "remark", remark, "order", order,
                "bizobject", bizObject, "status", "C", "enable", "1").getLong("id");
    }

    @Test
    void schemeIdsMatchConditionFieldsAndPluginsInOrder() {
        DynamicObject project = entityObject("src_project");
        DynamicObject other = entityObject("src_other");
        long second = config("submit", "P-1", 2, project);
        // Rows are saved out of order so the result must come from sorting by `order`: first (1),
        // second (2), otherBiz (3). `excluded` (order 0) is removed by the plugin, the audit and
        // P-2 rows fail the condition and the field match, and the enable "0" row is not returned.
        long first = config("submit", "P-1", 1, project);
        long excluded = config("submit", "P-1", 0, project);
        long otherBiz = config("submit", "P-1", 3, other);
        config("audit", "P-1", 0, project);
        config("submit", "P-2", 0, project);
        saved("pds_validatorconfig", "operation", "submit", "remark", "P-1", "status", "C", "enable", "0");
        scheme("pds_validatorconfig_filter", "pds_validatorconfig");
        DynamicObject bill = saved("bos_org", "number", "P-1");
        Map<String, Object> param = new HashMap<>();
        param.put("exclude", excluded);

        assertEquals(List.of(first, second, otherBiz),
                SchemeFilterUtils.getAllSchemeIds(bill, "pds_validatorconfig_filter", param));
        assertEquals(first, SchemeFilterUtils.getFirstSchemeId(bill, "pds_validatorconfig_filter", param));
        // With a null parameter map the plugin adds nothing, so `excluded`, order 0, is the first
        // `src_project` row. For `src_other`, `otherBiz` is the only row.
        assertEquals(excluded, SchemeFilterUtils.getFirstSchemeIdByBizObject("src_project", bill,
                "pds_validatorconfig", "pds_validatorconfig_filter", null));
        assertEquals(otherBiz, SchemeFilterUtils.getFirstSchemeIdByBizObject("src_other", bill,
                "pds_validatorconfig", "pds_validatorconfig_filter", null));
        // A number without a scheme: no scheme entity, nothing matches.
        assertEquals(0L, SchemeFilterUtils.getFirstSchemeId(bill, "NoScheme", param));
    }

    @Test
    void contextRunGivesMainDataIdsAndSetsOrderBy() {
        // `bizobject` is null here; only the remark P-1 row passes the field match against the
        // project's number.
        long first = config("submit", "P-1", 1, null);
        config("submit", "P-2", 0, null);
        scheme("ISupplierScheme", "pds_validatorconfig");
        ExtFilterContext context = new ExtFilterContext();
        context.setNumber("ISupplierScheme");
        context.setProjectObj(saved("bos_org", "number", "P-1"));

        assertEquals(List.of(first), SchemeFilterUtils.getAllSchemeIds(context));
        // The context run copies the scheme's `orderby` into the context and adds the grid
        // condition to the description.
        assertEquals("order", context.getOrderBy());
        assertTrue(context.getDescription().toString().contains("operation"));

        ExtFilterContext none = new ExtFilterContext();
        // An empty context has no scheme number: the list is empty and the order-by stays "".
        assertTrue(SchemeFilterUtils.getAllSchemeIds(none).isEmpty());
        assertEquals("", none.getOrderBy());
    }
}
