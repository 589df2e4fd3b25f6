/*
 * Tests the validators run on src_project submit and the query helpers of PdsConformUtils.
 * submitData reloads a project and marks the data as succeeded, so any failure seen afterwards was
 * set by the validator under test. The blocking validator creates and runs the check bill and
 * stops a failing forbid scheme, while the warning validator only reports. The query tests link
 * applications and projects through srcapply or the application's entry rows. They then check
 * which bills showConformResult opens or lists.
 */
package kd.scm.pds.common.conform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.enums.ConformResultEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.validator.SrcValidatorData;

class PdsConformControlValidatorTest extends ConformTestBase {

    private static SrcValidatorData submitData(DynamicObject project) {
        SrcValidatorData data = new SrcValidatorData();
        data.setBillObj(BusinessDataServiceHelper.loadSingle(project.getPkValue(), "src_project"));
        data.setOperation("submit");
        // Starting from success matters, because the assertions look for the validator switching
        // it off.
        data.setSucced(true);
        return data;
    }

    @Test
    void blockingValidatorRunsTheCheckAndStopsAnUnpassedForbidScheme() {
        // The entity-object record for src_project is stored first, yet the first run still fails
        // with the not-created message instead of a check result.
        saved("bos_entityobject", "id", "src_project", "number", "src_project");
        seedScheme("submit", NEAR_PRICE, "2", "0", "C022410", "5");
        DynamicObject project = seedProjectWithQuotes();
        SrcValidatorData data = submitData(project);
        new PdsConformControlValidator().validate(data); // no pre-process handler configured yet
        assertFalse(data.isSucced());
        assertTrue(data.getMessage().contains("未创建合规检查单"));

        // After the results are seeded, the same project is checked again: it now fails on the
        // unpassed item, and exactly one bill is stored.
        seedResults();
        data = submitData(project);
        new PdsConformControlValidator().validate(data);

        assertFalse(data.isSucced());
        assertTrue(data.getMessage().contains("未通过合规风险检查"));
        assertEquals(1, BusinessDataServiceHelper.load("pds_conformbill", "id", null).length);
    }

    @Test
    void warningSchemeIsAutoConfirmedAndOnlyWarns() {
        seedResults();
        seedScheme("submit", NEAR_PRICE, "1", "0", "C022410", "5");
        DynamicObject project = seedProjectWithQuotes();

        SrcValidatorData blocking = submitData(project);
        new PdsConformControlValidator().validate(blocking);
        SrcValidatorData warning = submitData(project);
        new PdsConformControlValidatorWarning().validate(warning);

        // Under a warning scheme the blocking validator lets the submit through, while the warning
        // validator reports the risk.
        assertTrue(blocking.isSucced());
        assertFalse(warning.isSucced());
        assertTrue(warning.getMessage().contains("可能存在合规风险"));
        DynamicObject bill = BusinessDataServiceHelper.load("pds_conformbill", "billstatus,result,remark", null)[0];
        // The bill is confirmed automatically: billstatus "C", the final result set to unpassed,
        // and the remark noting the automatic confirmation.
        assertEquals("C", bill.getString("billstatus"));
        assertEquals(ConformResultEnums.UNPASS.getId(), bill.getLong("result.id"));
        assertTrue(bill.getString("remark").contains("自动确认"));
        ExtPluginContext context = new ExtPluginContext();
        context.setEntityId("src_project");
        context.setBillId(project.getLong("id"));
        context.setOperationKey("submit");
        // Given only entity, bill id and operation, getConformResult finds the stored bill and
        // fills the verify message with the same warning.
        PdsConformUtils.getConformResult(context);
        assertTrue(context.getVerifyMessage().contains("可能存在合规风险"));
    }

    @Test
    void noSchemeOrExemptSourceTypeSkipsTheCheck() {
        seedResults();
        DynamicObject project = seedProjectWithQuotes();
        SrcValidatorData data = submitData(project);
        // With no scheme seeded the validator passes and stores no bill.
        new PdsConformControlValidator().validate(data);
        assertTrue(data.isSucced());

        seedScheme("submit", NEAR_PRICE, "2", "0", "C022410", "5");
        // A pds_extdata record in this group whose number matches the project's source type number
        // exempts that type, so the check is skipped and nothing is stored.
        saved("pds_extdata", "number", "C010400", "group", 768569953778438144L);
        project.set("sourcetype", saved("pds_sourcetype", "number", "C010400"));
        data = submitData(save(project));
        new PdsConformControlValidator().validate(data);
        assertTrue(data.isSucced());
        assertEquals(0, BusinessDataServiceHelper.load("pds_conformbill", "id", null).length);
    }

    @Test
    void conformQueryOpensTheBillOfTheProjectWithoutHandleIds() {
        seedResults();
        seedScheme("submit", NEAR_PRICE, "2", "0", "C022410", "5");
        DynamicObject project = seedProjectWithQuotes();
        new PdsConformControlValidator().validate(submitData(project));
        long billId = BusinessDataServiceHelper.load("pds_conformbill", "id", null)[0].getLong("id");

        BillView view = openBill("src_project", project.getPkValue());
        ExtPluginContext context = new ExtPluginContext();
        context.setView(view);
        context.setOperationKey("src_conformquery");
        context.setBillId(project.getLong("id"));
        // The context carries only view, key and bill id, and showConformResult still finds the
        // single bill by that id and opens it without any notice.
        PdsConformUtils.showConformResult(context);

        assertTrue(view.getNotices().isEmpty());
        BillShowParameter shown = (BillShowParameter) view.getShownForms().get(0);
        assertEquals("pds_conformbill", shown.getFormId());
        assertEquals(billId, ((Number) shown.getPkId()).longValue());
    }

    @Test
    void conformQueryOfAnApplicationListsTheBillsOfItAndItsProjectsElseTips() {
        seedResults();
        DynamicObject project = saved("src_project", "billno", "P-1");
        DynamicObject apply = create("src_apply", "billno", "SA-1");
        // The application reaches its project through an entry row, which is how the project's
        // bill counts as related.
        apply.getDynamicObjectCollection("entryentity").addNew().set("project", project);
        apply = save(apply);
        long[] billIds = {saved("pds_conformbill", "srcbillid", apply.getLong("id")).getLong("id"),
            saved("pds_conformbill", "srcbillid", project.getLong("id")).getLong("id")};
        // This bill points at an id that is neither the application nor its project, so the list
        // filter must leave it out.
        saved("pds_conformbill", "srcbillid", project.getLong("id") + 100);
        FormView view = new FormView("src_conformquery");
        ExtPluginContext context = conformQuery(view, apply);

        assertTrue(PdsConformUtils.isExistRelatedConformBill(context));
        PdsConformUtils.showConformResult(context);
        ListShowParameter list = (ListShowParameter) view.getShownForms().get(0);
        // Running the shown list's own filter against the store returns exactly the application's
        // bill and its project's bill.
        assertEquals(Set.of(billIds[0], billIds[1]), QueryServiceHelper.query("pds_conformbill", "id",
                new QFilter[] {list.getListFilterParameter().getFilter()}).stream().map(r -> r.getLong("id"))
                .collect(Collectors.toSet()));

        DynamicObject unchecked = saved("src_apply", "billno", "SA-2");
        context.setBillId(unchecked.getLong("id"));
        context.setBillObj(unchecked);
        // An application with neither its own bill nor any linked project has no related bill, so
        // showing opens no new form and only posts a notice.
        assertFalse(PdsConformUtils.isExistRelatedConformBill(context));
        PdsConformUtils.showConformResult(context);
        assertEquals(1, view.getShownForms().size());
        assertTrue(view.getNotices().get(0).message().contains("无符合条件的记录"));
    }

    @Test
    void conformQueryOfAProjectOpensTheBillOfItsApplication() {
        seedResults();
        DynamicObject apply = saved("src_apply", "billno", "SA-1");
        // Here the link goes the other way: the project's srcapply names the application, and that
        // application's bill is opened directly.
        DynamicObject project = saved("src_project", "billno", "P-1", "srcapply", apply);
        long billId = saved("pds_conformbill", "srcbillid", apply.getLong("id")).getLong("id");
        FormView view = new FormView("src_conformquery");
        ExtPluginContext context = conformQuery(view, project);

        assertTrue(PdsConformUtils.isExistRelatedConformBill(context));
        PdsConformUtils.showConformResult(context);
        assertEquals(billId, ((Number) ((BillShowParameter) view.getShownForms().get(0)).getPkId()).longValue());
    }

    /**
     * Builds a query context on the given view for the src_conformquery key, with both the bill id
     * and the bill object set.
     */
    private static ExtPluginContext conformQuery(FormView view, DynamicObject bill) {
        ExtPluginContext context = new ExtPluginContext();
        context.setView(view);
        context.setOperationKey("src_conformquery");
        context.setBillId(bill.getLong("id"));
        context.setBillObj(bill);
        return context;
    }

    @Test
    void conformCheckWithoutSchemeTipsAndCancels() {
        seedResults();
        DynamicObject project = seedProjectWithQuotes();
        BillView view = openBill("src_project", project.getPkValue());
        view.addPlugin(new PdsConformControlEdit());

        // Without a scheme the check operation is cancelled with a notice, and no bill is stored
        // under id 1.
        assertFalse(view.invokeOperation("conformcheck").isSuccess());
        assertTrue(view.getNotices().get(0).message().contains("未配置合规管控方案"));
        assertNull(BusinessDataServiceHelper.loadSingle(1L, "pds_conformbill"));
    }
}
