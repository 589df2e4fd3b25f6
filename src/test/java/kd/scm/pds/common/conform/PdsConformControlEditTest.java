package kd.scm.pds.common.conform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.bill.BillView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.enums.ConformResultEnums;

class PdsConformControlEditTest extends ConformTestBase {

    @Test
    void submitCreatesAndRunsTheCheckOnce() {
        seedResults();
        seedScheme("submit", NEAR_PRICE, "2", "0", "C022410", "5");
        DynamicObject project = seedProjectWithQuotes();
        BillView view = openBill("src_project", project.getPkValue());
        view.addPlugin(new PdsConformControlEdit());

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
        assertEquals("A", bill.getString("billstatus"));
        DynamicObject item = bill.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(ConformResultEnums.UNPASS.getId(), item.getLong("entrysysresult.id"));
        assertTrue(item.getString("entrydescription").contains("近价供应商"));
        assertFalse(item.getString("entrydescription").contains("远价供应商"));
        DynamicObjectCollection detail = QueryServiceHelper.query("pds_control_price",
                "entryentity.supplier.name name,entryentity.sysresult.id result", null, "entryentity.diffrate desc");
        assertEquals(2, detail.size());
        assertEquals("远价供应商", detail.get(0).getString("name"));
        assertEquals(ConformResultEnums.PASS.getId(), detail.get(0).getLong("result"));
        assertEquals(ConformResultEnums.UNPASS.getId(), detail.get(1).getLong("result"));
    }
}
