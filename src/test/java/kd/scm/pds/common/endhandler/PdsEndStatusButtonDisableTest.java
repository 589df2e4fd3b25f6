/*
 * Checks the plug-ins that refuse toolbar operations on ended bills, for a single bill and for a
 * list selection. Each click goes through beforeItemClick, and the test reads whether the event
 * was cancelled. Views keep the notices the plug-ins show, so the message text can be checked.
 * afterBindData on the bill plug-in also hides the operation buttons.
 */
package kd.scm.pds.common.endhandler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EventObject;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.scm.pds.common.testsupport.StandInTest;

class PdsEndStatusButtonDisableTest extends StandInTest {

    /**
     * Saves a test_endbill with the given bill number and status and opens it by primary key, so
     * the plug-in sees the stored status.
     */
    private static BillView bill(String billno, String status, PdsEndStatusButtonDisableEdit plugin) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("test_endbill");
        p.setPkId(saved("test_endbill", "billno", billno, "bizstatus", status).getPkValue());
        BillView view = new BillView(p);
        view.addPlugin(plugin);
        return view;
    }

    /**
     * Both plug-in types expose beforeItemClick, so this helper picks the right cast. Its result
     * is true when the plug-in cancelled the click.
     */
    private static boolean click(Object plugin, String key) {
        BeforeItemClickEvent evt = new BeforeItemClickEvent(plugin, key);
        if (plugin instanceof PdsEndStatusButtonDisableEdit) {
            ((PdsEndStatusButtonDisableEdit) plugin).beforeItemClick(evt);
        } else {
            ((PdsEndStatusButtonDisableList) plugin).beforeItemClick(evt);
        }
        return evt.isCancel();
    }

    @Test
    void endedBillRefusesOperationsButKeepsQueryAndExceptionButtons() {
        PdsEndStatusButtonDisableEdit plugin = new PdsEndStatusButtonDisableEdit();
        BillView view = bill("p-001", "D", plugin);
        // With status D, save and push are refused, while track and bar_close stay allowed.
        assertEquals(List.of(true, true, false, false), List.of(click(plugin, "bar_save"), click(plugin, "push"),
                click(plugin, "track"), click(plugin, "bar_close")));
        // The refusal notice begins with the bill number.
        assertEquals("p-001 已终止，不允许进行此操作。", view.getNotices().get(0).message());

        plugin.afterBindData(new EventObject(view));
        // After binding, the refused buttons and bar_more are hidden, while track and bar_close
        // remain visible.
        assertEquals(List.of(false, false, false, true, true), List.of(view.isVisible("bar_save"),
                view.isVisible("bar_more"), view.isVisible("push"), view.isVisible("track"), view.isVisible("bar_close")));

        PdsEndStatusButtonDisableEdit open = new PdsEndStatusButtonDisableEdit();
        // Status B is not treated as ended: saving is allowed, bar_save stays visible and no
        // notice is shown.
        BillView openView = bill("p-002", "B", open);
        open.afterBindData(new EventObject(openView));
        assertFalse(click(open, "bar_save"));
        assertTrue(openView.isVisible("bar_save") && openView.getNotices().isEmpty());
    }

    @Test
    void listRefusesWhenTheFirstEndedSelectedBillIsClosedOrVoided() {
        PdsEndStatusButtonDisableList plugin = new PdsEndStatusButtonDisableList();
        ListView view = new ListView("test_endbill");
        view.addPlugin(plugin);
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        // A selection holding only a bill with status A lets the click through.
        rows.add(new ListSelectedRow(saved("test_endbill", "billno", "q-1", "bizstatus", "A").getPkValue()));
        view.getBillList().setSelectedRows(rows);
        assertFalse(click(plugin, "bar_save"));

        rows.add(new ListSelectedRow(saved("test_endbill", "billno", "q-2", "bizstatus", "E").getPkValue()));
        rows.add(new ListSelectedRow(saved("test_endbill", "billno", "q-3", "bizstatus", "D").getPkValue()));
        // With bills of status E and D added after it, track still passes and save is refused. The
        // notice names q-2, so the check stops at the first ended bill in selection order.
        assertEquals(List.of(false, true), List.of(click(plugin, "track"), click(plugin, "bar_save")));
        assertEquals("q-2 已废标，不允许进行此操作。", view.getNotices().get(0).message());
    }
}
