/*
 * Seeds the records a compliance check needs, submits one project through the check pipeline and
 * prints what it produced. main first looks up the entity types and saves the preset results. It
 * registers four pipeline handlers by number, builds a scheme whose single enabled row points at
 * the near-price check item with a parameter value of 5, and stores a project with three quote
 * rows. It then wraps the reloaded project in a SrcValidatorData, builds a context and starts the
 * pipeline at its pre-process handler. The bill the run saves is read back and printed row by row,
 * and the create/save helpers turn alternating key/value arguments into saved records.
 */
package example;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.enums.ConformResultEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.conform.PdsConformUtils;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * Does the host's part for one job: a project is submitted, and its compliance check runs the check item
 * PdsConformControlNearPrice (quote near the start price) over the project's quote rows through ExtPluginFactory.
 */
public class ConformExample {

    static final String NEAR_PRICE = "kd.scm.pds.common.conform.plugin.PdsConformControlNearPrice";

    public static void main(String[] args) {
        // Metadata: the entity types the run stores rows of.
        for (String entity : new String[] {"pds_extplugin", "src_project", "src_purlistf7", "pds_conformbill"}) {
            // Only the lookup matters here; the returned type is discarded.
            EntityMetadataCache.getDataEntityType(entity);
        }
        // Preset data: conformity results, the pipeline's handlers registered under their numbers.
        for (ConformResultEnums e : ConformResultEnums.values()) {
            // Each result enum becomes a row that keeps the enum's own id as its pk, so the bill's
            // result reference can later be printed through result.name; the number is built from
            // the id, so an id of 1 gives "DJ-01".
            save("pds_conformresult", "id", e.getId(), "number", "DJ-0" + e.getId(), "name", e.getName());
        }
        save("bos_entityobject", "id", "src_project", "number", "src_project", "name", "寻源项目");
        // Only PdsConformControlPreProcess is invoked directly below; the other three steps are
        // registered here under their numbers alongside it, each with its class name as
        // pluginname.
        for (String step : new String[] {"PreProcess", "CreateBill", "Process", "GetResult"}) {
            save("pds_extplugin", "number", "PdsConformControl" + step, "pluginname",
                    "kd.scm.pds.common.conform.PdsConformControl" + step, "status", "C", "enable", "1");
        }
        // A compliance scheme for submitting projects with the near-price item, 5% as its parameter.
        DynamicObject item = save("pds_conformcheckitem", "number", "CI01", "name", "报价接近起标价");
        // The scheme is bound to src_project and the submit operation, the same bill and operation
        // set on the validator data below.
        DynamicObject scheme = create("src_conformscheme", "number", "S01", "bizobject", "src_project",
                "operation", "submit", "enable", "1", "status", "C");
        // The row is filled on the unsaved scheme, so one save stores it together with its header.
        DynamicObject row = scheme.getDynamicObjectCollection("entryentity").addNew();
        row.set("entryenable", true);
        row.set("checkitem", item);
        row.set("pluginname", NEAR_PRICE);
        row.set("logtype", "0");
        row.set("controltype", "2");
        // The saved scheme is kept because the parameter record below must reference the stored
        // scheme.
        scheme = save(scheme);
        // The parameter record is saved inline and the saved object is used as the reference;
        // paramvalue is stored as the text "5".
        save("src_conformschemeparam", "conformscheme", scheme, "checkitem_para", item, "parameter",
                save("pds_conformparam", "number", "C022410"), "paramvalue", "5");
        // The project and its quote rows: 98, 96 and 80 against a start price of 100.
        DynamicObject project = save("src_project", "billno", "P-001", "bidname", "办公设备", "taxtype", "2",
                "decisiontype", "1");
        // Each call saves a supplier, then a quote entry for the project carrying that supplier's
        // price.
        quote(project, "S1", "华东办公", 98);
        quote(project, "S2", "北方设备", 96);
        quote(project, "S3", "南方商贸", 80);

        // The host submits the project: the compliance pipeline runs through the extension plug-ins.
        SrcValidatorData data = new SrcValidatorData();
        // The project is reloaded by its pk instead of reusing the object the save returned.
        data.setBillObj(BusinessDataServiceHelper.loadSingle(project.getPkValue(), "src_project"));
        data.setOperation("submit");
        data.setSucced(true);
        ExtPluginContext context = PdsConformUtils.createContext(data);
        // Only the first handler is named here; the last argument is passed as false.
        ExtPluginFactory.executeExtplugin("PdsConformControlPreProcess", context, false);

        // Takes the first pds_conformbill found with no filter, so the run must have saved at
        // least one bill for the [0] index to hold.
        DynamicObject bill = BusinessDataServiceHelper.load("pds_conformbill", "id", null)[0];
        System.out.println("compliance check of project " + project.getString("billno") + ": " + bill.getString("result.name"));
        for (DynamicObject check : bill.getDynamicObjectCollection("entryentity")) {
            System.out.println("  " + check.getString("checkitem.name") + " -> " + check.getString("entryresult.name")
                    + " (" + check.getInt("count") + " rows): " + check.getString("entrydescription"));
        }
        // Submission counts as allowed exactly when the context is not marked as failing the
        // check.
        System.out.println("submit allowed: " + !PdsConformUtils.isConformUnPass(context));
    }

    /**
     * Every quote row stores the start price 100 in maxprice, so the rows differ only in locprice:
     * 98, 96 and 80 here.
     */
    private static void quote(DynamicObject project, String number, String name, int price) {
        DynamicObject supplier = save("bd_supplier", "number", number, "name", name);
        save("src_purlistf7", "project", project, "entrystatus", "C", "supplier", supplier, "locprice", price,
                "maxprice", 100);
    }

    /**
     * Builds an unsaved record from alternating key/value pairs, so ("number", "S01", "bizobject",
     * "src_project") sets number and bizobject; the arguments must come in pairs, with a String in
     * each key position.
     */
    private static DynamicObject create(String entity, Object... keyValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        return obj;
    }

    /**
     * Saves one record and returns the element the save hands back, which callers use in place of
     * the argument.
     */
    private static DynamicObject save(DynamicObject obj) {
        return SaveServiceHelper.save(new DynamicObject[] {obj})[0];
    }

    private static DynamicObject save(String entity, Object... keyValues) {
        return save(create(entity, keyValues));
    }
}
