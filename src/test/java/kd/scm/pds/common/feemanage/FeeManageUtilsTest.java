/*
 * Covers FeeManageUtils over a project's fee payments. It creates and deletes one src_payment per
 * supplier and steps pay status through submit and confirm. It copies status to tnd_payment,
 * computes surplus and returns it into src_feesurplus records, and checks bill numbering and
 * config lookups. Payments are read back through payments, and amounts through surplus, so
 * assertions compare stable row positions and plain strings.
 */
package kd.scm.pds.common.feemanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.enums.PdsBizNodeEnums;
import kd.scm.pds.common.testsupport.StandInTest;

class FeeManageUtilsTest extends StandInTest {

    static DynamicObject[] payments(long projectId) {
        // Ordering by supplier keeps row positions fixed, so index 0 is the first supplier saved
        // in each test.
        return BusinessDataServiceHelper.load("src_payment",
                "supplier,paystatus,surplusid,presurplusamount,surplusamount,transferamount,confirmuser",
                new QFilter("project", "=", projectId).toArray(), "supplier");
    }

    static String surplus(long id) {
        // stripTrailingZeros followed by toPlainString gives plain integers. 70.00 becomes "70",
        // and 100 becomes "100" instead of the 1E+2 that stripping alone would print.
        return FeeManageUtils.getSurplusAmount(id).stripTrailingZeros().toPlainString();
    }

    @Test
    void paymentRecordsPerProjectSupplierWithSurplusLinked() {
        long project = saved("src_project", "name", "P").getLong("id");
        long s1 = saved("bd_supplier", "number", "S1").getLong("id");
        long s2 = saved("bd_supplier", "number", "S2").getLong("id");
        // S1 has two purchase-list rows and S2 has one, yet only one payment per supplier results.
        saved("src_purlistf7", "project", project, "supplier", s1);
        saved("src_purlistf7", "project", project, "supplier", s1);
        saved("src_purlistf7", "project", project, "supplier", s2);
        // This existing surplus of 50 for S1 is what the new S1 payment links through surplusid
        // and copies into presurplusamount. S2 has no surplus, so its surplusid stays 0.
        long oldSurplus = saved("src_feesurplus", "supplier", s1, "surplusamount", new BigDecimal("50")).getLong("id");

        FeeManageUtils.createPaymentEntry(project);
        // A second call still leaves two rows, so creating again does not duplicate payments.
        FeeManageUtils.createPaymentEntry(project);
        DynamicObject[] rows = payments(project);
        assertEquals(2, rows.length);
        assertEquals("A", rows[0].getString("paystatus"));
        assertEquals(oldSurplus, rows[0].getLong("surplusid"));
        assertEquals(0, new BigDecimal("50").compareTo(rows[0].getBigDecimal("presurplusamount")));
        assertEquals(0L, rows[1].getLong("surplusid"));

        FeeManageUtils.deletePaymentEntry(project);
        assertEquals(0, payments(project).length);
    }

    @Test
    void payStatusStepsAndSurplusGivenBack() {
        long project = saved("src_project", "name", "P").getLong("id");
        long supplier = saved("bd_supplier", "number", "S1").getLong("id");
        long user = saved("bos_user", "number", "u").getLong("id");
        DynamicObject payment = saved("src_payment", "project", project, "supplier", supplier,
                "payamount", new BigDecimal("100"), "feeamount", new BigDecimal("30"));
        long tender = saved("tnd_payment", "project", project, "supplier", supplier).getLong("id");
        Map<String, Object> data = new HashMap<>();
        data.put("entryid", payment.getLong("id"));
        data.put("opkey", "confirm");

        // Confirm needs a submitted payment: refused while unpaid.
        FeeManageUtils.updatePaymentStatus(data);
        // Confirm on a payment still in status A changes nothing. Only after submit does confirm
        // move it to C and record the cfm user as confirmuser.
        assertEquals("A", payments(project)[0].getString("paystatus"));
        data.put("opkey", "submit");
        FeeManageUtils.updatePaymentStatus(data);
        data.put("opkey", "confirm");
        data.put("cfm", user);
        FeeManageUtils.updatePaymentStatus(data);
        DynamicObject confirmed = payments(project)[0];
        assertEquals("C", confirmed.getString("paystatus"));
        assertEquals(user, confirmed.getLong("confirmuser.id"));
        // A confirmed payment may be returned but not exempted. The third argument is null here.
        assertTrue(FeeManageUtils.verifyPayStatus("return", confirmed, null));
        assertFalse(FeeManageUtils.verifyPayStatus("exempt", confirmed, null));

        FeeManageContext context = FeeManageUtils.getContextInstance();
        context.setProjectId(project);
        // The batch copies the payment's status onto the tnd_payment row of the same project and
        // supplier.
        FeeManageUtils.updateTenderPayInfoBatch(context);
        assertEquals("C", QueryServiceHelper.queryOne("tnd_payment", "paystatus", new QFilter("id", "=", tender).toArray())
                .getString("paystatus"));

        FeeManageUtils.updatePaymentResult(project);
        // Surplus is payamount minus feeamount, 100 − 30 = 70.
        assertEquals(0, new BigDecimal("70").compareTo(payments(project)[0].getBigDecimal("surplusamount")));
        // giveBackSurplus moves the 70 into transferamount and zeroes surplusamount. It also
        // creates a src_feesurplus holding 70 and links it through surplusid.
        FeeManageUtils.giveBackSurplus(project);
        DynamicObject given = payments(project)[0];
        assertEquals(0, BigDecimal.ZERO.compareTo(given.getBigDecimal("surplusamount")));
        assertEquals(0, new BigDecimal("70").compareTo(given.getBigDecimal("transferamount")));
        long surplusId = given.getLong("surplusid");
        assertEquals("70", surplus(surplusId));

        Map<String, BigDecimal> use = new HashMap<>();
        // Keys are surplus ids as strings and values are deltas. −20 takes the record from 70 to
        // 50.
        use.put(String.valueOf(surplusId), new BigDecimal("-20"));
        FeeManageUtils.updateSurplus(use);
        assertEquals("50", surplus(surplusId));
        // In status A, the exempt button is shown and the confirm button is not.
        assertEquals(List.of(true, false), List.of(FeeManageUtils.isButtonVisible("exempt", "A"),
                FeeManageUtils.isButtonVisible("confirm", "A")));
    }

    @Test
    void surplusRecordCreatedForTheTotalThenTransferred() {
        long project = saved("src_project", "name", "P").getLong("id");
        long supplier = saved("bd_supplier", "number", "S1").getLong("id");
        DynamicObject payment = saved("src_payment", "project", project, "supplier", supplier,
                "payamount", new BigDecimal("100"), "transferamount", new BigDecimal("30"));
        FeeManageContext context = FeeManageUtils.getContextInstance();
        context.setPaymentObj(payment);

        // The record is created for the payamount of 100. Its id is written back into the
        // payment's surplusid, and it takes the payment's project and supplier and an FS bill
        // number.
        FeeManageUtils.updateSurplusTotal(context, "payamount", "surplusamount");
        long surplusId = payment.getLong("surplusid");
        assertEquals("100", surplus(surplusId));
        DynamicObject surplusObj = BusinessDataServiceHelper.loadSingle(surplusId, "src_feesurplus");
        assertEquals(List.of(project, supplier), List.of(surplusObj.getLong("project.id"), surplusObj.getLong("supplier.id")));
        assertTrue(surplusObj.getString("billno").startsWith("FS"));
        // the next number follows the day's highest, also when an earlier bill of the day is gone
        String prefix = surplusObj.getString("billno").substring(0, 10);
        saved("src_feesurplus", "billno", prefix + "0003");
        assertEquals(prefix + "0004", FeeManageUtils.buildSurplusBillNo(FeeManageUtils.getContextInstance()));
        // The transfer subtracts transferamount 30 from the record's 100, leaving 70.
        FeeManageUtils.transferSurplus(context, "transferamount", true);
        assertEquals("70", surplus(surplusId));
        context.setProjectId(project);
        // No fee configuration is saved in this test, so C020702 is what getFeeManageConfig gives
        // for the project.
        assertEquals("C020702", FeeManageUtils.getFeeManageConfig(context).get("feeway"));
    }

    @Test
    void paymentHandledWhenTheTemplateHasThePayComponentAndTheFlowNoPayNode() {
        DynamicObject project = create("src_project", "name", "P");
        // Handling is needed only when tplentry holds src_paymanage_cfg and no main-flow row is
        // the PAYMANAGE node. The three asserts step through those states in turn.
        assertFalse(FeeManageUtils.isNeedHandlePaypment(project));
        project.getDynamicObjectCollection("tplentry").addNew().set("tmp_bizobject", "src_paymanage_cfg");
        assertTrue(FeeManageUtils.isNeedHandlePaypment(project));
        project.getDynamicObjectCollection("entrymainflow").addNew().set("bizobject", PdsBizNodeEnums.PAYMANAGE.getValue());
        assertFalse(FeeManageUtils.isNeedHandlePaypment(project));
    }
}
