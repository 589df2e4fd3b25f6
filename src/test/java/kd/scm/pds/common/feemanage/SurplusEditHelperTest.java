/*
 * Checks the FeeManageUtils helpers behind the surplus bill and the payment handle page, using
 * BillView and FormView objects built in the test. createSurplusEntryEntity fills the surplus
 * bill's entry grid from the payments that point at it. setSurplusFieldVisibleEdit and
 * setSurplusFieldVisibleList apply the surplusfields parameter to form controls and list columns.
 * openPaymentHandlePage opens the handle form carrying the payment's values.
 */
package kd.scm.pds.common.feemanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.scm.common.util.ParamUtil;
import kd.scm.pds.common.testsupport.StandInTest;

class SurplusEditHelperTest extends StandInTest {

    @Test
    void surplusBillListsItsPaymentsAndShowsConfiguredFields() {
        long surplusId = saved("src_feesurplus", "surplusamount", new BigDecimal("80")).getLong("id");
        // Only this payment both points at the surplus and has usesurplus. The one without
        // usesurplus and the one pointing at surplusId + 1 are left out, so the grid gets one row.
        long used = saved("src_payment", "surplusid", surplusId, "usesurplus", new BigDecimal("20"),
                "surplusamount", new BigDecimal("5"), "remark", "a", "confirmopinion", "ok").getLong("id");
        saved("src_payment", "surplusid", surplusId);
        saved("src_payment", "surplusid", surplusId + 1, "usesurplus", BigDecimal.ONE);
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("src_feesurplus");
        parameter.setPkId(surplusId);
        BillView view = new BillView(parameter);

        FeeManageUtils.createSurplusEntryEntity(view);
        List<DynamicObject> rows = view.getModel().getEntryEntity("entryentity");
        assertEquals(1, rows.size());
        assertEquals(used, rows.get(0).getLong("entryid"));
        // remark and confirmopinion are each followed by a semicolon, so "a" and "ok" become
        // "a;ok;". cursurplusamount takes the payment's surplusamount of 5.
        assertEquals("a;ok;", rows.get(0).getString("remark"));
        assertEquals(0, new BigDecimal("5").compareTo(rows.get(0).getBigDecimal("cursurplusamount")));

        // surplusfields names org and source. createorg and feeitem are hidden, source stays
        // visible, org becomes mandatory and feeitem does not.
        ParamUtil.setParam("0DUM2+6E41IA", "surplusfields", "org,source");
        FeeManageUtils.setSurplusFieldVisibleEdit(view);
        assertFalse(view.isVisible("createorg"));
        assertFalse(view.isVisible("feeitem"));
        assertTrue(view.isVisible("source"));
        assertTrue(((BasedataEdit) view.getControl("org")).isMustInput());
        assertFalse(((BasedataEdit) view.getControl("feeitem")).isMustInput());

        List<IListColumn> columns = new ArrayList<>(List.of(new ListColumn("org.name"), new ListColumn("feeitem.name"),
                new ListColumn("source.name"), new ListColumn("billno")));
        // Columns are removed from the list in place. feeitem.name goes, while org.name,
        // source.name and billno stay in their order.
        FeeManageUtils.setSurplusFieldVisibleList(new BeforeCreateListColumnsArgs(view, columns));
        assertEquals(List.of("org.name", "source.name", "billno"),
                columns.stream().map(Object::toString).collect(Collectors.toList()));
    }

    @Test
    void paymentHandlePageGetsThePaymentValues() {
        DynamicObject payment = saved("src_payment", "payamount", new BigDecimal("9"), "feeway", "C020702");
        FormView view = new FormView("src_payment");
        // The handle form gets opkey, the payment id as entryid and the payment's feeway as custom
        // params.
        FeeManageUtils.openPaymentHandlePage("exempt", payment, view);
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("src_paymenthandle", shown.getFormId());
        assertEquals("exempt", shown.getCustomParam("opkey"));
        assertEquals(payment.getLong("id"), (long) shown.getCustomParam("entryid"));
        assertEquals("C020702", shown.getCustomParam("feeway"));
    }
}
