/*
 * Covers the src_project side of the conform check: the edit and list plugins, the check operation
 * run through ExtPluginFactory, the pre-process that builds the check bill, and the filtering of
 * items by source type. Tests seed the result records and a near-price scheme through
 * ConformTestBase and act on a project with quotes. They then read pds_conformbill, its entry rows
 * and the pds_control_price detail from the store. resultOf reads the system result of the bill
 * whose srcbillid is a project's id.
 */
package kd.scm.pds.common.conform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.pds.common.enums.ConformResultEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

class PdsConformControlEditTest extends ConformTestBase {

    @Test
    void submitCreatesAndRunsTheCheckOnce() {
        seedResults();
        seedScheme("submit", NEAR_PRICE, "2", "0", "C022410", "5");
        DynamicObject project = seedProjectWithQuotes();
        BillView view = openBill("src_project", project.getPkValue());
        view.addPlugin(new PdsConformControlEdit());

        // Submitting twice shows that the second submit reuses the bill: exactly one
        // pds_conformbill exists afterwards.
        view.invokeOperation("submit");
        view.invokeOperation("submit");

        DynamicObject[] bills = BusinessDataServiceHelper.load("pds_conformbill", "id", null);
        assertEquals(1, bills.length);
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(bills[0].getPkValue(), "pds_conformbill");
        assertEquals(project.getLong("id"), bill.getLong("srcbillid"));
        assertEquals("P-001", bill.getString("srcbillno"));
        assertEquals("办公设备", bill.getString("billname"));
        assertEquals("submit", bill.getString("operation"));
        assertEquals("2", bill.getString("controltype"));
        assertEquals(ConformResultEnums.UNPASS.getId(), bill.getLong("sysresult.id"));
        // The header keeps the scheme's control type "2" and an unpassed system result, and
        // billstatus stays "A", whereas confirmed bills in other tests end in "C".
        assertEquals("A", bill.getString("billstatus"));
        DynamicObject item = bill.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(ConformResultEnums.UNPASS.getId(), item.getLong("entrysysresult.id"));
        // The item's description names only the failing supplier and leaves the passing one out.
        assertTrue(item.getString("entrydescription").contains("近价供应商"));
        assertFalse(item.getString("entrydescription").contains("远价供应商"));
        // Ordering the detail rows by diffrate descending puts the far supplier first, so row 0
        // passes and row 1, the near supplier, fails.
        DynamicObjectCollection detail = QueryServiceHelper.query("pds_control_price",
                "entryentity.supplier.name name,entryentity.sysresult.id result", null, "entryentity.diffrate desc");
        assertEquals(2, detail.size());
        assertEquals("远价供应商", detail.get(0).getString("name"));
        assertEquals(ConformResultEnums.PASS.getId(), detail.get(0).getLong("result"));
        assertEquals(ConformResultEnums.UNPASS.getId(), detail.get(1).getLong("result"));
        // A sendmsg operation is run on the new bill, recorded by form id and primary key.
        assertTrue(OperationServiceHelper.getExecuted().contains("sendmsg pds_conformbill " + bill.getPkValue()));

        // conformcheck on a project that already has a bill opens that bill rather than building
        // another.
        view.invokeOperation("conformcheck");
        BillShowParameter shown = (BillShowParameter) view.getShownForms().get(0);
        assertEquals("pds_conformbill", shown.getFormId());
        assertEquals(bill.getLong("id"), ((Number) shown.getPkId()).longValue());
    }

    private static long resultOf(DynamicObject project) {
        // Looks the bill up by srcbillid and returns the id of its system result.
        return QueryServiceHelper.queryOne("pds_conformbill", "sysresult.id r",
                new QFilter("srcbillid", "=", project.getLong("id")).toArray()).getLong("r");
    }

    @Test
    void listSubmitChecksEverySelectedBill() {
        seedResults();
        seedScheme("submit", NEAR_PRICE, "2", "0", "C022410", "5");
        DynamicObject quoted = seedProjectWithQuotes();
        // P-002 has no quotes and P-003 is never selected, so the list submit stores two bills and
        // the quote-less project passes.
        DynamicObject plain = saved("src_project", "billno", "P-002");
        saved("src_project", "billno", "P-003");
        ListView view = new ListView("src_project");
        view.addPlugin(new PdsConformControlList());
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(quoted.getPkValue()));
        rows.add(new ListSelectedRow(plain.getPkValue()));
        view.getBillList().setSelectedRows(rows);

        view.invokeOperation("submit");

        assertEquals(2, BusinessDataServiceHelper.load("pds_conformbill", "id", null).length);
        assertEquals(ConformResultEnums.UNPASS.getId(), resultOf(quoted));
        assertEquals(ConformResultEnums.PASS.getId(), resultOf(plain));
    }

    @Test
    void checkOperationCreatesTheBillOnceAndRechecksItWhileUnconfirmed() {
        seedResults();
        seedScheme("submit", NEAR_PRICE, "2", "0", "C022410", "5");
        DynamicObject project = seedProjectWithQuotes();
        ExtPluginContext context = new ExtPluginContext();
        context.setEntityId("src_project");
        context.setBillId(project.getLong("id"));
        context.setBillObj(project);
        context.setOperationKey("conformcheck");
        String checkOp = PdsConformControlCheckOp.class.getName();
        ExtPluginFactory.executeExtplugin("PdsConformControlCheckOp", context, false, checkOp);
        assertEquals(ConformResultEnums.UNPASS.getId(), resultOf(project));
        // Although the operation key is conformcheck, the bill records "submit", the operation the
        // seeded scheme was set for.
        assertEquals("submit", context.getTargetObj().getString("operation"));

        DynamicObject quote = BusinessDataServiceHelper.load("src_purlistf7", "locprice", null)[0];
        // After one stored quote price changes, running again with the check bill itself as the
        // bill object re-checks in place: still one bill, now passed, with billstatus "C".
        quote.set("locprice", 50);
        save(quote);
        ExtPluginContext recheck = new ExtPluginContext();
        recheck.setBillObj(BusinessDataServiceHelper.loadSingle(context.getTargetObj().getPkValue(), "pds_conformbill"));
        ExtPluginFactory.executeExtplugin("PdsConformControlCheckOp", recheck, false, checkOp);

        assertEquals(1, BusinessDataServiceHelper.load("pds_conformbill", "id", null).length);
        assertEquals(ConformResultEnums.PASS.getId(), resultOf(project));
        assertEquals("C", BusinessDataServiceHelper.load("pds_conformbill", "billstatus", null)[0].getString("billstatus"));
    }

    /** A check item as an app may hand it in; this one breaks. */
    public static class Broken implements IExtPluginHandler {
        @Override
        public void process(ExtPluginContext context) {
            throw new IllegalStateException("item broken");
        }
    }

    @Test
    void aBreakingItemRollsTheNewCheckBillBack() {
        seedResults();
        // The scheme's only item is Broken, so running the check throws from inside the item.
        seedScheme("submit", Broken.class.getName(), "2", "0", null, null);
        DynamicObject project = seedProjectWithQuotes();
        ExtPluginContext context = new ExtPluginContext();
        context.setEntityId("src_project");
        context.setBillId(project.getLong("id"));
        context.setBillObj(project);
        context.setOperationKey("submit");

        // The pre-process wraps the item's exception in a KDBizException carrying its message, and
        // the new check bill is rolled back so none is left stored.
        KDBizException e = assertThrows(KDBizException.class, () -> PdsConformUtils.conformPreProcess(context));
        assertTrue(e.getMessage().contains("item broken"));
        assertEquals(0, BusinessDataServiceHelper.load("pds_conformbill", "id", null).length);
    }

    @Test
    void itemsNotForTheProjectsSourceTypeAreLeftOut() {
        DynamicObject type = saved("pds_sourcetype", "number", "T");
        DynamicObject project = saved("src_project", "billno", "P-1", "sourcetype", type);
        // Items may carry ":" and a source-type id. Here NearPrice is tagged with the project's
        // own type, SupStatus is untagged and PriceDiff names another type.
        Map<String, DynamicObject> rows = runItems(project, "0", "NearPrice:" + type.getLong("id"), "SupStatus",
                "PriceDiff:" + (type.getLong("id") + 1));
        // The untagged item and the one tagged with a different type remain, so the item tagged
        // with the project's own type is the one dropped.
        assertEquals(Set.of("SupStatus", "PriceDiff"), rows.keySet());
    }
}
