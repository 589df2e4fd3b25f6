/*
 * Drives the check bill's form plugin, its audit and delete operations, and the detail plugin
 * PdsConformCompEdit. Each test starts from checkedProject, which runs the blocking validator so
 * that exactly one pds_conformbill exists for a project whose near quote fails the near-price
 * item. conformBill then reads that bill back in full. Form tests call afterBindData directly and
 * read label texts and visibility back from the view. Operation tests call process or
 * endOperationTransaction and inspect the bill or the store afterwards.
 */
package kd.scm.pds.common.conform;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EventObject;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.form.container.Container;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.enums.ConformResultEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.validator.SrcValidatorData;

class PdsConformBillEditTest extends ConformTestBase {

    /** Runs a forbid ("2") or warning ("1") scheme on a project with one near quote; returns the project. */
    private static DynamicObject checkedProject(String controlType) {
        seedResults();
        seedScheme("submit", NEAR_PRICE, controlType, "0", "C022410", "5");
        DynamicObject project = seedProjectWithQuotes();
        SrcValidatorData data = new SrcValidatorData();
        // The project is reloaded from the store so the validator gets the saved bill, not the
        // object the seeding helper returned.
        data.setBillObj(BusinessDataServiceHelper.loadSingle(project.getPkValue(), "src_project"));
        data.setOperation("submit");
        // Validating is what stores the check bill, so conformBill only finds one after this has
        // run.
        new PdsConformControlValidator().validate(data);
        return project;
    }

    private static DynamicObject conformBill() {
        // Only ids are loaded and the first is taken, which assumes a single bill exists. The full
        // load that follows brings the entry rows the tests read.
        long id = BusinessDataServiceHelper.load("pds_conformbill", "id", null)[0].getLong("id");
        return BusinessDataServiceHelper.loadSingle(id, "pds_conformbill");
    }

    @Test
    void formShowsTheUnpassedItemAndSelectsAllRows() {
        checkedProject("2");
        BillView view = openBill("pds_conformbill", conformBill().getPkValue());
        PdsConformBillEdit plugin = new PdsConformBillEdit();
        view.addPlugin(plugin);

        // Binding is triggered by hand, and everything asserted below is what this one call wrote
        // into the view.
        plugin.afterBindData(new EventObject(view));

        // The name label joins three texts with tabs, the first two being the project's bill
        // number and its name.
        assertEquals("P-001\t办公设备\t寻源项目", ((Label) view.getControl("lab_billname")).getText());
        assertEquals("禁止", ((Label) view.getControl("lab_controltype")).getText());
        // An unpassed item under a forbid scheme that nobody has confirmed shows the not-passed
        // banner and no final result title yet.
        assertTrue(view.isVisible("lab_nopass"));
        assertFalse(view.isVisible("lab_pass"));
        assertFalse(view.isVisible("title_result"));
        assertEquals("报价接近起标价", ((Label) view.getControl("lab_checkitem01")).getText());
        assertTrue(((Label) view.getControl("lab_description01")).getText().contains("近价供应商"));
        // A failing item's container stays expanded, while the confirmed test below expects a
        // passed one collapsed.
        assertFalse(((Container) view.getControl("compcontainer0")).isCollapse());
        assertEquals("1", ((Label) view.getControl("lab_unpasscount")).getText());
        // Only one item was checked, so the second item slot stays hidden.
        assertFalse(view.isVisible("checkitem02"));
        assertArrayEquals(new int[] {0}, ((EntryGrid) view.getControl("entryentity")).getSelectRows());
    }

    @Test
    void aConfirmedBillShowsTheConfirmedResultAndWhoConfirmedIt() {
        // The current user is stored with a name so the auditor label has a name to show once the
        // audit has recorded who confirmed.
        saved("bos_user", "id", RequestContext.get().getCurrUserId(), "name", "张确认");
        checkedProject("1");
        DynamicObject bill = conformBill();
        // The entry result is set to pass by hand, as a user confirming the item would, before the
        // audit op runs.
        bill.getDynamicObjectCollection("entryentity").get(0).set("entryresult", ConformResultEnums.PASS.getId());
        ExtPluginContext context = new ExtPluginContext();
        context.setBillObj(bill);
        context.setOperationKey("audit");
        new PdsConformControlAuditOp().process(context);
        // Saving persists what the audit op derived, so the reopened view sees the confirmed
        // state.
        save(bill);
        BillView view = openBill("pds_conformbill", bill.getPkValue());
        PdsConformBillEdit plugin = new PdsConformBillEdit();
        view.addPlugin(plugin);

        plugin.afterBindData(new EventObject(view));

        assertEquals("提醒", ((Label) view.getControl("lab_controltype")).getText());
        assertTrue(view.isVisible("lab_pass"));
        // After confirmation the pass banner replaces the warning banner, and the system-result
        // title is hidden.
        assertFalse(view.isVisible("lab_warn"));
        assertFalse(view.isVisible("title_sysresult"));
        assertEquals("确认人：张确认", ((Label) view.getControl("title_auditor")).getText());
        assertEquals("1", ((Label) view.getControl("lab_passcount")).getText());
        assertTrue(((Container) view.getControl("compcontainer0")).isCollapse());
    }

    @Test
    void auditRecomputesTheResultAndOtherOperationsClearIt() {
        checkedProject("2");
        DynamicObject bill = conformBill();
        bill.getDynamicObjectCollection("entryentity").get(0).set("entryresult", ConformResultEnums.PASS.getId());
        ExtPluginContext context = new ExtPluginContext();
        context.setBillObj(bill);
        context.setOperationKey("audit");
        new PdsConformControlAuditOp().process(context);
        // With its only entry passed, the audit sets the header result to pass and the header
        // control type to "1", although the scheme was "2".
        assertEquals(ConformResultEnums.PASS.getId(), bill.getLong("result.id"));
        assertEquals("1", bill.getString("controltype"));

        // The same context is reused with another key, and this operation clears the result,
        // leaving its id at 0.
        context.setOperationKey("unaudit");
        new PdsConformControlAuditOp().process(context);
        assertEquals(0L, bill.getLong("result_id"));
    }

    @Test
    void unsubmitOfTheSourceBillDeletesItsConformBill() {
        DynamicObject project = checkedProject("2");
        DynamicObject other = saved("src_project", "billno", "P-002");

        // Unaudit leaves the check bill in place, as the exists check right after shows.
        new PdsConformBillDeleteOp().endOperationTransaction(
                new EndOperationTransactionArgs("unaudit", new DynamicObject[] {project}));
        assertTrue(QueryServiceHelper.exists("pds_conformbill", null));
        // Unsubmit deletes the check bill of every listed source bill that has one, and the extra
        // project without a bill does not stop it.
        new PdsConformBillDeleteOp().endOperationTransaction(
                new EndOperationTransactionArgs("unsubmit", new DynamicObject[] {other, project}));
        assertFalse(QueryServiceHelper.exists("pds_conformbill", null));
    }

    @Test
    void detailQueryOpensTheSourceRowUnlessUnchecked() {
        checkedProject("2");
        DynamicObject comp = BusinessDataServiceHelper.load("pds_control_price", "id", null)[0];
        BillView view = openBill("pds_control_price", comp.getPkValue());
        view.addPlugin(new PdsConformCompEdit());
        long srcId = view.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").get(0)
                .getLong("srcbillid");

        // Query opens src_analysetool with the first detail row's srcbillid as primary key.
        assertTrue(view.invokeOperation("query").isSuccess());
        BillShowParameter shown = (BillShowParameter) view.getShownForms().get(0);
        assertEquals("src_analysetool", shown.getFormId());
        assertEquals(srcId, ((Number) shown.getPkId()).longValue());

        // Marking that row unchecked makes query fail with a notice instead of opening a form.
        view.getModel().setValue("sysresult", ConformResultEnums.UNCHECK.getId(), 0);
        assertFalse(view.invokeOperation("query").isSuccess());
        assertTrue(view.getNotices().get(0).message().contains("未检出"));
    }

    @Test
    void detailHidesItsOperationColumnOnlyUnderAMessageCentreTask() {
        // Two app ids are tried because the match is exact: only "wftask" hides the column, while
        // "WF" keeps it visible.
        for (String app : new String[] {"wftask", "WF"}) {
            BillShowParameter task = new BillShowParameter();
            task.setFormId("pds_conformbill");
            task.setAppId(app);
            BillView parent = new BillView(task);
            BillShowParameter detail = new BillShowParameter();
            detail.setFormId("pds_conformdiff");
            // The app id is set only on the parent's parameter, so the plugin's choice comes from
            // the page that opened the detail.
            parent.showForm(detail);
            FormView view = (FormView) parent.getView(detail.getPageId());
            PdsConformCompEdit plugin = new PdsConformCompEdit();
            view.addPlugin(plugin);
            plugin.afterBindData(new EventObject(view));
            assertEquals(!"wftask".equals(app), view.isVisible("operationcol"), app);
        }
    }
}
