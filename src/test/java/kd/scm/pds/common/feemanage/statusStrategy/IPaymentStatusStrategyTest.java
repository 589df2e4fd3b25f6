/*
 * Exercises the template updatePayStatus of IPaymentStatusStrategy through ReturnStrategy, which
 * supplies only the check and the status change. The context's data map carries opkey, entryid,
 * the confirming user and opinion, and voucher ids. updatePayStatus loads the payment by entryid
 * unless one is already set. It then verifies, writes the opinion and vouchers, and applies
 * handlePayStatus. The check runs before the change, or the first return would already see C and
 * fail. getPayStatus reads a payment's status by projectid and supplierid.
 */
package kd.scm.pds.common.feemanage.statusStrategy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pds.common.feemanage.FeeManageContext;
import kd.scm.pds.common.testsupport.StandInTest;

class IPaymentStatusStrategyTest extends StandInTest {

    /** An app's strategy: only unpaid payments may be returned; returning marks them "C". */
    static class ReturnStrategy implements IPaymentStatusStrategy {
        @Override
        public void verifyPayStatus(FeeManageContext context) {
            // Only a context that is still successful is checked, so a failure set earlier stays
            // as it is.
            if (context.isSucced() && !"A".equals(context.getPaymentObj().getString("paystatus"))) {
                context.setSucced(false);
            }
        }

        @Override
        public void handlePayStatus(FeeManageContext context) {
            context.getPaymentObj().set("paystatus", "C");
        }
    }

    static FeeManageContext context(Map<String, Object> data) {
        FeeManageContext context = new FeeManageContext();
        context.setDataMap(data);
        return context;
    }

    @Test
    void templateLoadsPaymentWritesPersonAndVouchersThenStatus() {
        long user = saved("bos_user", "number", "u").getLong("id");
        long attachment = saved("bd_attachment", "name", "v.pdf").getLong("id");
        long project = saved("src_project", "name", "P").getLong("id");
        long supplier = saved("bd_supplier", "number", "S").getLong("id");
        DynamicObject payment = saved("src_payment", "project", project, "supplier", supplier);
        Map<String, Object> data = new HashMap<>();
        data.put("opkey", "return");
        data.put("entryid", payment.getLong("id"));
        data.put("cfm", user);
        data.put("cfmopinion", "fine");
        // voucher2 is passed as a mutable set of attachment ids. Each id ends up as an
        // fbasedataid_id row of the payment's voucher2 collection.
        data.put("voucher2", new HashSet<>(Set.of(attachment)));

        FeeManageContext context = context(data);
        new ReturnStrategy().updatePayStatus(context);
        DynamicObject handled = context.getPaymentObj();
        assertTrue(context.isSucced());
        assertEquals("C", handled.getString("paystatus"));
        // With opkey return, cfmopinion is stored as returnopinion.
        assertEquals("fine", handled.getString("returnopinion"));
        assertEquals(attachment, handled.getDynamicObjectCollection("voucher2").get(0).getLong("fbasedataid_id"));

        // A second return is refused by the strategy; an unknown payment fails the context.
        FeeManageContext again = context(data);
        // The payment already returned, now in C, fails the check. entryid 999 matches no payment,
        // which fails the context as well.
        again.setPaymentObj(handled);
        new ReturnStrategy().updatePayStatus(again);
        assertFalse(again.isSucced());
        data.put("entryid", 999L);
        FeeManageContext unknown = context(data);
        new ReturnStrategy().updatePayStatus(unknown);
        assertFalse(unknown.isSucced());

        Map<String, Object> query = new HashMap<>();
        query.put("projectid", project);
        query.put("supplierid", supplier);
        // The stored payment for this project and supplier reads A. Supplier id 1 has no payment,
        // so the result is null.
        assertEquals("A", new ReturnStrategy().getPayStatus(context(query)));
        query.put("supplierid", 1L);
        assertNull(new ReturnStrategy().getPayStatus(context(query)));
    }
}
