package kd.scm.pds.common.conform;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.bill.BillView;
import kd.scm.pds.common.enums.ConformResultEnums;
import kd.scm.pds.common.testsupport.StandInTest;

/** Seed data of the compliance tests: preset result rows, a scheme on src_project "submit" with one check item. */
abstract class ConformTestBase extends StandInTest {

    static final String NEAR_PRICE = "kd.scm.pds.common.conform.plugin.PdsConformControlNearPrice";

    /** The preset conform-result base data whose pks ConformResultEnums names, and the pipeline's pds_extplugin rows. */
    static void seedResults() {
        for (ConformResultEnums e : ConformResultEnums.values()) {
            saved("pds_conformresult", "id", e.getId(), "number", "DJ-0" + e.getId(), "name", e.name());
        }
        saved("bos_entityobject", "id", "src_project", "number", "src_project", "name", "寻源项目");
        for (String step : new String[] {"PreProcess", "CreateBill", "Process", "GetResult", "ShowResult"}) {
            saved("pds_extplugin", "number", "PdsConformControl" + step, "pluginname",
                    "kd.scm.pds.common.conform.PdsConformControl" + step, "status", "C", "enable", "1");
        }
    }

    /** An enabled, audited scheme for src_project on the given operation with one check item; returns the item. */
    static DynamicObject seedScheme(String operation, String pluginName, String controlType, String logType,
            String paramNumber, String paramValue) {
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
        saved("src_purlistf7", "project", project, "entrystatus", "C", "supplier", near, "locprice", 98,
                "maxprice", 100);
        saved("src_purlistf7", "project", project, "entrystatus", "D", "supplier", far, "locprice", 80,
                "maxprice", 100);
        return project;
    }

    static BillView openBill(String formId, Object pkId) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pkId);
        return new BillView(p);
    }
}
