/*
 * Shared helpers of the compliance tests. They seed the result base data and the pipeline plugin
 * rows, build a scheme from a short item syntax, run the check through
 * PdsConformUtils.conformPreProcess, and read back the item rows and component detail rows.
 * runItems clears the earlier conform bills, schemes and plugin rows, calls seedResults, saves a
 * scheme on the bill's own entity, runs the pre-process and returns the item rows keyed by
 * check-item number. assertItem and detail then check those rows and the detail entities.
 * seedScheme and seedProjectWithQuotes build similar data by hand for a src_project scheme.
 */
package kd.scm.pds.common.conform;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.bill.BillView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.pds.common.enums.ConformResultEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.testsupport.StandInTest;

/** Seed data of the compliance tests: preset result rows, a scheme on src_project "submit" with one check item. */
abstract class ConformTestBase extends StandInTest {

    /**
     * Full class name of the near-price control plugin, in the same form runItems builds for
     * pluginname.
     */
    static final String NEAR_PRICE = "kd.scm.pds.common.conform.plugin.PdsConformControlNearPrice";

    /** The preset conform-result base data whose pks ConformResultEnums names, and the pipeline's pds_extplugin rows. */
    static void seedResults() {
        // Each result row takes its enum id as pk, so that entrysysresult.id can be compared with
        // getId(). An id of 1 would give the number "DJ-01".
        for (ConformResultEnums e : ConformResultEnums.values()) {
            saved("pds_conformresult", "id", e.getId(), "number", "DJ-0" + e.getId(), "name", e.name());
        }
        saved("bos_entityobject", "id", "src_project", "number", "src_project", "name", "寻源项目");
        // Registers one enabled, audited plugin row per pipeline step, for example
        // PdsConformControlCreateBill with class
        // kd.scm.pds.common.conform.PdsConformControlCreateBill.
        for (String step : new String[] {"PreProcess", "CreateBill", "Process", "GetResult", "ShowResult"}) {
            saved("pds_extplugin", "number", "PdsConformControl" + step, "pluginname",
                    "kd.scm.pds.common.conform.PdsConformControl" + step, "status", "C", "enable", "1");
        }
    }

    /** An enabled, audited scheme for src_project on the given operation with one check item; returns the item. */
    static DynamicObject seedScheme(String operation, String pluginName, String controlType, String logType,
            String paramNumber, String paramValue) {
        // The check item always has number CI01, and the scheme gets one enabled row for it.
        DynamicObject item = saved("pds_conformcheckitem", "number", "CI01", "name", "报价接近起标价");
        DynamicObject scheme = create("src_conformscheme", "number", "S01", "bizobject", "src_project",
                "operation", operation, "enable", "1", "status", "C");
        DynamicObject row = scheme.getDynamicObjectCollection("entryentity").addNew();
        row.set("entryenable", true);
        row.set("checkitem", item);
        row.set("pluginname", pluginName);
        row.set("logtype", logType);
        row.set("controltype", controlType);
        scheme = save(scheme);
        // A null paramNumber saves no parameter. Otherwise one scheme parameter links the saved
        // scheme, the item and the given value.
        if (paramNumber != null) {
            DynamicObject param = saved("pds_conformparam", "number", paramNumber);
            saved("src_conformschemeparam", "conformscheme", scheme, "checkitem_para", item, "parameter", param,
                    "paramvalue", paramValue);
        }
        return item;
    }

    /** A stored project bill (tax excluded, price decision) and two quoted purlist rows: 98 and 80 against 100. */
    static DynamicObject seedProjectWithQuotes() {
        DynamicObject project = saved("src_project", "billno", "P-001", "bidname", "办公设备", "taxtype", "2",
                "decisiontype", "1");
        DynamicObject near = saved("bd_supplier", "number", "S1", "name", "近价供应商");
        DynamicObject far = saved("bd_supplier", "number", "S2", "name", "远价供应商");
        // The near supplier quotes 98 against a maximum of 100 with status "C". The far supplier
        // quotes 80 with status "D".
        saved("src_purlistf7", "project", project, "entrystatus", "C", "supplier", near, "locprice", 98,
                "maxprice", 100);
        saved("src_purlistf7", "project", project, "entrystatus", "D", "supplier", far, "locprice", 80,
                "maxprice", 100);
        return project;
    }

    /**
     * Builds the bill view from form id and pk only, without showing it.
     */
    static BillView openBill(String formId, Object pkId) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pkId);
        return new BillView(p);
    }

    /**
     * Runs (again) the compliance check of a stored bill (on "submit", as PreProcess does: new conform bill, every item,
     * save) with one scheme of the given check items, each "Name" or "Name:PARAM=value:..." for the class
     * conform.plugin.PdsConformControl&lt;Name&gt; (a part without "=" is a source type id the item is not for);
     * returns the saved item rows by name.
     */
    static Map<String, DynamicObject> runItems(DynamicObject bill, String logType, String... items) {
        // queryOne below reads a conform bill with no filter, so earlier conform bills, schemes
        // and plugin rows are deleted first. seedResults then saves the plugin rows again.
        for (String entity : new String[] {"pds_conformbill", "src_conformscheme", "pds_extplugin"}) {
            DeleteServiceHelper.delete(entity, null);
        }
        seedResults();
        // Takes the entity from the bill, so a src_apply bill works as well as a src_project bill.
        // The entity is also registered as a bos_entityobject.
        String entity = bill.getDataEntityType().getName();
        saved("bos_entityobject", "id", entity, "number", entity, "name", entity);
        DynamicObject scheme = create("src_conformscheme", "bizobject", entity, "operation", "submit",
                "enable", "1", "status", "C");
        List<Object[]> params = new ArrayList<>();
        for (String item : items) {
            // For example, "WinningRate:C022411=60:C022412=3" splits into the item name and two
            // parameter parts.
            String[] parts = item.split(":");
            DynamicObject checkItem = saved("pds_conformcheckitem", "number", parts[0], "name", parts[0]);
            DynamicObject row = scheme.getDynamicObjectCollection("entryentity").addNew();
            row.set("entryenable", true);
            row.set("checkitem", checkItem);
            // The plugin class is derived from the name, so "PriceDiff" runs
            // kd.scm.pds.common.conform.plugin.PdsConformControlPriceDiff.
            row.set("pluginname", "kd.scm.pds.common.conform.plugin.PdsConformControl" + parts[0]);
            row.set("logtype", logType);
            row.set("controltype", "2");
            for (int i = 1; i < parts.length; i++) {
                // Parameter parts are held until the scheme is saved, because each scheme
                // parameter row refers to the saved scheme.
                if (parts[i].contains("=")) {
                    params.add(new Object[] {checkItem, parts[i].split("=")});
                } else {
                    // A part without "=" is read as a source type id, and a non-numeric part
                    // throws NumberFormatException.
                    row.getDynamicObjectCollection("entrysourcetype").addNew().set("fbasedataid_id", Long.valueOf(parts[i]));
                }
            }
        }
        scheme = save(scheme);
        for (Object[] p : params) {
            String[] kv = (String[]) p[1];
            saved("src_conformschemeparam", "conformscheme", scheme, "checkitem_para", p[0], "parameter",
                    saved("pds_conformparam", "number", kv[0]), "paramvalue", kv[1]);
        }
        ExtPluginContext context = new ExtPluginContext();
        context.setEntityId(entity);
        context.setBillId(bill.getLong("id"));
        context.setOperationKey("submit");
        // The bill is loaded again from the store, so the check sees the saved values.
        context.setBillObj(BusinessDataServiceHelper.loadSingle(bill.getPkValue(), entity));
        PdsConformUtils.conformPreProcess(context);
        // Exactly one conform bill is expected, because all earlier ones were deleted at the
        // start.
        Object conformId = QueryServiceHelper.queryOne("pds_conformbill", "id", null).get("id");
        Map<String, DynamicObject> rows = new HashMap<>();
        for (DynamicObject row : BusinessDataServiceHelper.loadSingle(conformId, "pds_conformbill")
                .getDynamicObjectCollection("entryentity")) {
            // Rows are keyed by check-item number, so items with the same name keep only the last
            // row.
            rows.put(row.getString("checkitem.number"), row);
        }
        return rows;
    }

    /** Asserts an item row's result, detail-row count and description. */
    static void assertItem(DynamicObject row, ConformResultEnums result, int count, String description) {
        // Each assertion message is the item number, so a failure names the item.
        assertEquals(result.getId(), row.getLong("entrysysresult.id"), row.getString("checkitem.number"));
        assertEquals(count, row.getInt("count"), row.getString("checkitem.number"));
        assertEquals(description, row.getString("entrydescription"), row.getString("checkitem.number"));
    }

    /** The detail rows a check item saved in its component entity, in stored order or the given order. */
    static DynamicObjectCollection detail(String compKey, String fields, String... orderBy) {
        // With no filter every stored row is read. Only the first orderBy value is used, and
        // without one the stored order is kept.
        return QueryServiceHelper.query(compKey, fields, null, orderBy.length == 0 ? null : orderBy[0]);
    }
}
