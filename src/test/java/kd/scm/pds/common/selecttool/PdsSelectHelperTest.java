/*
 * Drives the supplier picking page pds_invitehelper through PdsSelectHelper. The page is opened
 * under a src_scorertask form, which itself sits under a src_project bill view. supplierScheme
 * saves an enabled supplier scheme over bd_supplier whose condition keeps numbers like S. It flags
 * the scheme for automatic querying and registers, by number, the init, context, extension-data,
 * return and log handlers. The tests then call afterCreateNewData and beforeDoOperation with the
 * supplier, confirm and select operation keys. They read back the model, the shown forms, the
 * returned data and the saved pds_supselectlog.
 */
package kd.scm.pds.common.selecttool;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.testsupport.StandInTest;

class PdsSelectHelperTest extends StandInTest {

    /** Supplier schemes on bd_supplier (numbers starting "S"), picked automatically; all enabled schemes apply. */
    static void supplierScheme() {
        DynamicObject scheme = create("src_supplierscheme", "number", "SS1",
                "condition_tag", "{\"filterRow\":[{\"fieldName\":\"number\",\"compareType\":\"like\",\"value\":[\"S\"]}]}",
                "basedata", saved("bos_entityobject", "number", "bd_supplier", "name", "Supplier"));
        // The tests expect suppliers to be drawn already after afterCreateNewData, which rests on
        // this isautoquerySup parameter row set to 1.
        DynamicObject para = scheme.getDynamicObjectCollection("entryentity_para").addNew();
        para.set("parameter", saved("pds_extdata", "number", "isautoquerySup"));
        para.set("paramvalue", "1");
        save(scheme);
        // The ISupplierScheme extension filter picks src_supplierscheme records by its own
        // condition, enable equal to 1, so the scheme saved above applies.
        saved("pds_extfilter", "number", "ISupplierScheme", "status", "C", "enable", "1",
                "basedata", saved("bos_entityobject", "number", "src_supplierscheme"),
                "condition_tag", "{\"filterRow\":[{\"fieldName\":\"enable\",\"compareType\":\"=\",\"value\":[\"1\"]}]}");
        register("IPdsInitModel", PdsInitModel.class);
        register("IPdsInitContext", PdsInitContext.class);
        register("IPdsInitExtData", PdsInitExtData.class);
        register("IPdsReturnData", PdsReturnData.class);
        register("PdsSupplierRecordLog", PdsSupplierRecordLog.class);
    }

    /**
     * Builds a chain: the project view, then the src_scorertask form, then the pick page shown
     * from the component's view; it returns the pick page. The pick page's custom params always
     * get the project id.
     */
    static FormView open(long projectId, Map<String, Object> params) {
        BillShowParameter projectParameter = new BillShowParameter();
        projectParameter.setFormId("src_project");
        projectParameter.setPkId(projectId);
        BillView projectView = new BillView(projectParameter);
        FormShowParameter component = new FormShowParameter();
        component.setFormId("src_scorertask");
        projectView.showForm(component);
        FormShowParameter pick = new FormShowParameter();
        pick.setFormId("pds_invitehelper");
        params.put("project", projectId);
        // A caller's managetype, even null, is kept; only a missing key defaults to "1".
        if (!params.containsKey("managetype")) {
            params.put("managetype", "1");
        }
        pick.setCustomParams(params);
        projectView.getView(component.getPageId()).showForm(pick);
        return (FormView) projectView.getView(pick.getPageId());
    }

    static Set<Long> ids(DynamicObjectCollection rows, String key) {
        // A set drops row order and duplicate ids, which is why the log test also checks the row
        // count.
        return rows.stream().map(r -> r.getLong(key)).collect(Collectors.toSet());
    }

    @Test
    void picksSchemeSuppliersReturnsAndLogsThem() {
        long project = saved("src_project", "name", "P").getLong("id");
        long s1 = saved("bd_supplier", "number", "S1").getLong("id");
        long s2 = saved("bd_supplier", "number", "S2").getLong("id");
        saved("bd_supplier", "number", "X1");
        supplierScheme();
        FormView view = open(project, new HashMap<>());
        PdsSelectHelper helper = new PdsSelectHelper();
        view.addPlugin(helper);

        // Creating the data runs the automatic pick: S1 and S2 match the like S condition, X1 does
        // not.
        helper.afterCreateNewData(new EventObject(view));
        assertEquals(Set.of(s1, s2), ids(view.getModel().getEntryEntity("entryentity"), "supplier.id"));
        // After this first draw, turns reads 1.
        assertEquals(1, view.getModel().getValue("turns"));
        // The confirm message reports the number of suppliers drawn, 2.
        assertEquals("抽取到 2 个供应商", view.getConfirms().get(0).message());
        // The supplier operation opens a list whose filter, when queried against bd_supplier,
        // returns exactly the drawn suppliers.
        helper.beforeDoOperation(new BeforeDoOperationEventArgs(new FormOperate("supplier", view, OperateOption.create())));
        QFilter listFilter = ((ListShowParameter) view.getShownForms().get(0)).getListFilterParameter().getFilter();
        assertEquals(Set.of(s1, s2), ids(QueryServiceHelper.query("bd_supplier", "id", listFilter.toArray()), "id"));

        // Only S1 is marked invited, so confirm should return just S1.
        view.getModel().getEntryEntity("entryentity").stream().filter(r -> r.getLong("supplier.id") == s2)
                .forEach(r -> r.set("isinvite", false));
        view.getModel().getEntryEntity("entryentity").stream().filter(r -> r.getLong("supplier.id") == s1)
                .forEach(r -> r.set("isinvite", true));
        helper.beforeDoOperation(new BeforeDoOperationEventArgs(new FormOperate("confirm", view, OperateOption.create())));
        // The supplier entry of the returned map holds only the invited supplier ids.
        assertEquals(List.of(s1), ((Map<String, Object>) view.getReturnData()).get("supplier"));

        // Closing the page is expected to write the selection log with billstatus C, recording
        // both drawn suppliers once each, invited or not.
        view.close();
        DynamicObject log = BusinessDataServiceHelper.loadSingle("pds_supselectlog", "billstatus,entryentity.supplier",
                new QFilter("project", "=", project).toArray());
        assertEquals("C", log.getString("billstatus"));
        assertEquals(Set.of(s1, s2), ids(log.getDynamicObjectCollection("entryentity"), "supplier.id"));
        assertEquals(2, log.getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void a1ProjectBelowItsChassisTypeLimitIsOfferedTemporarySuppliers() {
        // The amount 50000, the chassis type named 100000 and the purchasing org numbered A1 make
        // up the case the test name describes: an A1 project below its chassis type limit.
        DynamicObject chassis = saved("pds_extdata", "number", "CH1", "name", "100000");
        long project = saved("src_project", "name", "P", "amount", 50000, "chassistype", chassis,
                "purdept", saved("bos_org", "number", "A1")).getLong("id");
        supplierScheme();
        FormView view = open(project, new HashMap<>());
        PdsSelectHelper helper = new PdsSelectHelper();
        view.addPlugin(helper);

        helper.afterCreateNewData(new EventObject(view));
        // The suppliertype combo is expected to offer the values 1 and 2.
        assertEquals(Set.of("1", "2"), ((kd.bos.form.field.ComboEdit) view.getControl("suppliertype"))
                .getComboItems().stream().map(kd.bos.form.field.ComboItem::getValue).collect(Collectors.toSet()));
    }

    @Test
    void packageParameterNarrowsThePurchaseListRows() {
        long project = saved("src_project", "name", "P").getLong("id");
        DynamicObject p1 = saved("src_package", "packagename", "A");
        DynamicObject p2 = saved("src_package", "packagename", "B");
        long c1 = saved("bd_materialgroup", "number", "C1").getLong("id");
        long c2 = saved("bd_materialgroup", "number", "C2").getLong("id");
        // Two purchase list rows of bill type 1 belong to the project, one per package, each with
        // its own material group.
        saved("src_purlistf7", "project", project, "billtype", "1", "package", p1, "category", c1);
        saved("src_purlistf7", "project", project, "billtype", "1", "package", p2, "category", c2);
        supplierScheme();
        // a caller may also pass no manage type
        for (String manageType : new String[] {"1", null}) {
            Map<String, Object> params = new HashMap<>();
            params.put("package_id", p1.getLong("id"));
            // With null here the helper runs with no manage type at all, and must still narrow the
            // rows by package.
            params.put("managetype", manageType);
            FormView view = open(project, params);
            PdsSelectHelper helper = new PdsSelectHelper();
            view.addPlugin(helper);

            helper.afterCreateNewData(new EventObject(view));
            // Only C1, the group of the package_id row, is expected in the category
            // multi-basedata.
            assertEquals(Set.of(c1), ids((DynamicObjectCollection) view.getModel().getValue("category"), "fbasedataid_id"));
        }
    }

    @Test
    void selectPicksForTheChosenPackageRowAndKeepsItsSuppliers() {
        long project = saved("src_project", "name", "P").getLong("id");
        DynamicObject p1 = saved("src_package", "packagename", "A");
        DynamicObject p2 = saved("src_package", "packagename", "B");
        long c1 = saved("bd_materialgroup", "number", "C1").getLong("id");
        saved("src_purlistf7", "project", project, "billtype", "1", "package", p1, "category", c1);
        saved("src_purlistf7", "project", project, "billtype", "1", "package", p2,
                "category", saved("bd_materialgroup", "number", "C2"));
        long s1 = saved("bd_supplier", "number", "S1").getLong("id");
        supplierScheme();
        FormView view = open(project, new HashMap<>());
        PdsSelectHelper helper = new PdsSelectHelper();
        view.addPlugin(helper);
        helper.afterCreateNewData(new EventObject(view));
        // A package row pointing at p1, selected in the grid, is the target of the select
        // operation.
        view.getModel().createNewEntryRow("entryentity2");
        view.getModel().setValue("packageid", p1.getLong("id"), 0);
        ((kd.bos.form.control.EntryGrid) view.getControl("entryentity2")).selectRows(0, true);

        // Select draws for the chosen package: the categories narrow to that package's group, and
        // the row keeps the drawn suppliers in its sub-entry.
        helper.beforeDoOperation(new BeforeDoOperationEventArgs(new FormOperate("select", view, OperateOption.create())));
        assertEquals(Set.of(c1), ids((DynamicObjectCollection) view.getModel().getValue("category"), "fbasedataid_id"));
        DynamicObject row = view.getModel().getEntryEntity("entryentity2").get(0);
        assertEquals(Set.of(s1), ids(row.getDynamicObjectCollection("subentryentity"), "subsupplier.id"));
        // With one supplier drawn, the row is flagged selected and count and count2 both read 1.
        assertEquals(List.of(true, 1, 1), List.of(row.getBoolean("isselect"), row.getInt("count"), row.getInt("count2")));
    }
}
