/*
 * Runs the supplier encrypt list plug-in and the bid-open list plug-in on a task list. Each test
 * builds the data through list(), which saves a user, an open-controlled project, a task and one
 * detail row with chosen flags, registers the handlers by simple name and selects the task. The
 * tests then check which tool each operation opens, which operation-column entries stay visible
 * and how terminate behaves after the confirm is answered.
 */
package kd.scm.pds.common.opencontrol.handle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.opencontrol.process.PdsTerminateProcess;
import kd.scm.pds.common.opencontrol.verify.PdsBidopenVerify;
import kd.scm.pds.common.opencontrol.verify.PdsSupDecryptVerify;
import kd.scm.pds.common.opencontrol.verify.PdsSupEncryptVerify;
import kd.scm.pds.common.opencontrol.verify.PdsTerminateVerify;
import kd.scm.pds.common.testsupport.StandInTest;

/** The supplier encrypt list and the bid-open list, run as the host runs list plug-ins. */
class PdsSupplierAndBidOpenTaskHandlerTest extends StandInTest {

    private long task;

    /**
     * detailValues must come as pairs of field key and value, read two at a time. An odd count
     * would go past the end of the array.
     */
    private ListView list(AbstractListPlugin plugin, String detail, Object... detailValues) {
        long user = saved("bos_user", "name", "U").getLong("id");
        RequestContext.getOrCreate().setCurrUserId(user);
        long project = saved("src_project", "isopencontrol", true, "openstatus", "A").getLong("id");
        task = saved("src_memberclarify", "project", project, "entrystatus", "A", "bidder", user).getLong("id");
        DynamicObject row = create(detail, "project", project, "bidder", user);
        for (int i = 0; i < detailValues.length; i += 2) {
            row.set((String) detailValues[i], detailValues[i + 1]);
        }
        save(row);
        // Every handler is registered under its simple class name, the number the plug-ins look it
        // up by.
        for (Class<?> c : new Class<?>[] {PdsSupEncryptVerify.class, PdsSupDecryptVerify.class, PdsBidopenVerify.class,
                PdsTerminateVerify.class, PdsTerminateProcess.class, PdsSupEncryptButtonHandler.class,
                PdsBidOpenButtonHandler.class}) {
            register(c.getSimpleName(), c);
        }
        ListView view = new ListView("src_memberclarify");
        view.addPlugin(plugin);
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(task));
        view.getBillList().setSelectedRows(rows);
        return view;
    }

    /**
     * Packages the stored task row against items that all start visible, so the result shows which
     * items packageData hides.
     */
    private static List<Boolean> visibleAfterPackage(AbstractListPlugin plugin, long task, String... keys) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(task, "src_memberclarify");
        List<OperationColItem> items = new java.util.ArrayList<>();
        for (String key : keys) {
            OperationColItem item = new OperationColItem();
            item.setOperationKey(key);
            item.setVisible(true);
            items.add(item);
        }
        plugin.packageData(new PackageDataEvent(new ListOperationColumnDesc("taskhandleop"), row, items));
        return items.stream().map(OperationColItem::isVisible).toList();
    }

    @Test
    void supplierListOpensTheToolsOfItsOwnDetailsAndTerminates() {
        PdsSupEncryptTaskHandler plugin = new PdsSupEncryptTaskHandler();
        // The detail is already encrypted but not decrypted, so encrypt only posts a notice while
        // decrypt opens the decrypt tool.
        ListView view = list(plugin, "pds_supencryptdetail", "isencrypt", "1", "isdecrypt", "0");
        view.invokeOperation("encrypt");
        assertEquals(1, view.getNotices().size());
        view.invokeOperation("decrypt");
        assertEquals("pds_decrypttool", view.getShownForms().get(0).getFormId());
        assertEquals(List.of(task), view.getShownForms().get(0).getCustomParam("handleids"));
        // For this detail, encrypt is hidden while decrypt and terminate are shown.
        assertEquals(List.of(false, true, true), visibleAfterPackage(plugin, task, "encrypt", "decrypt", "terminate"));

        view.invokeOperation("terminate");
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals("4", BusinessDataServiceHelper.loadSingle(task, "src_memberclarify").getString("scorestatus"));
        assertEquals("successNotification", view.getNotices().get(view.getNotices().size() - 1).kind());
    }

    @Test
    void bidOpenListOpensTheBidOpenToolAndTerminatesWithoutANotice() {
        PdsBidOpenTaskHandler plugin = new PdsBidOpenTaskHandler();
        ListView view = list(plugin, "pds_bidopendetail", "isbidopen", "0");
        view.invokeOperation("bidopen");
        assertEquals("pds_bidopentool", view.getShownForms().get(0).getFormId());
        // On the bid-open list, bidopen and terminate are shown and encrypt is hidden.
        assertEquals(List.of(true, false, true), visibleAfterPackage(plugin, task, "bidopen", "encrypt", "terminate"));

        view.invokeOperation("terminate");
        view.answerConfirm(MessageBoxResult.Cancel);
        // Answering Cancel leaves scorestatus empty; only the later Yes sets it to "4".
        assertEquals("", BusinessDataServiceHelper.loadSingle(task, "src_memberclarify").getString("scorestatus"));
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals("4", BusinessDataServiceHelper.loadSingle(task, "src_memberclarify").getString("scorestatus"));
        // Unlike the supplier list, terminate on this list posts no notice.
        assertTrue(view.getNotices().isEmpty());
    }
}
