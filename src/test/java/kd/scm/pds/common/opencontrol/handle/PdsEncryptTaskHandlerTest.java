/*
 * Runs the PdsEncryptTaskHandler list plug-in on a task list and checks its encrypt, decrypt and
 * terminate operations and its operation column. setUp saves a user, an open-controlled project, a
 * task and an encrypt detail, registers the verify, process and button handlers by their simple
 * class names, and selects the task. Every test must call it first.
 */
package kd.scm.pds.common.opencontrol.handle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.opencontrol.process.PdsTerminateProcess;
import kd.scm.pds.common.opencontrol.verify.PdsDecryptVerify;
import kd.scm.pds.common.opencontrol.verify.PdsEncryptVerify;
import kd.scm.pds.common.opencontrol.verify.PdsTerminateVerify;
import kd.scm.pds.common.testsupport.StandInTest;

class PdsEncryptTaskHandlerTest extends StandInTest {

    /**
     * The handler's simple class name serves as the number it is registered under.
     */
    private static void register(Class<?> handler) {
        register(handler.getSimpleName(), handler);
    }

    private long task;
    private ListView view;

    private void setUp() {
        // A user id is set before anything is saved so that the request context exists, and it is
        // then replaced by the saved user's id.
        RequestContext.getOrCreate().setCurrUserId(9L);
        long user = saved("bos_user", "name", "U").getLong("id");
        RequestContext.get().setCurrUserId(user);
        long project = saved("src_project", "isopencontrol", true, "openstatus", "A").getLong("id");
        task = saved("src_memberclarify", "project", project, "entrystatus", "A", "bidder", user).getLong("id");
        // The detail marks the task as not yet encrypted and not yet decrypted, which decides
        // which operations pass below.
        saved("pds_encryptdetail", "project", project, "bidder", user, "isencrypt", "0", "isdecrypt", "0");
        for (Class<?> c : new Class<?>[] {PdsEncryptVerify.class, PdsDecryptVerify.class, PdsTerminateVerify.class,
                PdsTerminateProcess.class, PdsEncryptButtonHandler.class}) {
            register(c);
        }
        view = new ListView("src_memberclarify");
        view.addPlugin(new PdsEncryptTaskHandler());
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(task));
        view.getBillList().setSelectedRows(rows);
    }

    @Test
    void encryptOpensTheToolForVerifiedTasksAndDecryptReportsNone() {
        setUp();
        // The operation reports no success because it only opens the encrypt tool, and it passes
        // the verified task ids to it as "handleids".
        assertFalse(view.invokeOperation("encrypt").isSuccess());
        FormShowParameter tool = view.getShownForms().get(0);
        assertEquals("pds_encrypttool", tool.getFormId());
        assertEquals(List.of(task), tool.getCustomParam("handleids"));

        view.invokeOperation("decrypt");
        assertEquals(1, view.getShownForms().size());
        // Decrypt opens no second form and instead posts one notice.
        assertEquals(1, view.getNotices().size());
    }

    @Test
    void terminateAsksThenTerminatesTheVerifiedTasks() {
        setUp();
        view.invokeOperation("terminate");
        assertEquals(1, view.getConfirms().size());
        // Nothing is stored until the confirm is answered Yes; the answer then sets scorestatus to
        // "4" and adds a success notification.
        view.answerConfirm(MessageBoxResult.Yes);
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(task, "src_memberclarify");
        assertEquals("4", stored.getString("scorestatus"));
        assertEquals("successNotification", view.getNotices().get(view.getNotices().size() - 1).kind());
    }

    @Test
    void operationColumnShowsOnlyTheTaskOperations() {
        setUp();
        DynamicObject row = BusinessDataServiceHelper.loadSingle(task, "src_memberclarify");
        List<OperationColItem> items = List.of(item("encrypt"), item("decrypt"), item("terminate"));
        new PdsEncryptTaskHandler().packageData(
                new PackageDataEvent(new ListOperationColumnDesc("taskhandleop"), row, items));
        // With nothing encrypted yet, encrypt is shown and decrypt is hidden.
        assertEquals(List.of(true, false), List.of(items.get(0).isVisible(), items.get(1).isVisible()));
    }

    private static OperationColItem item(String key) {
        OperationColItem item = new OperationColItem();
        item.setOperationKey(key);
        item.setVisible(true);
        return item;
    }
}
