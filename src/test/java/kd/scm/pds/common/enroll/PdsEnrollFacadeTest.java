/*
 * Checks PdsEnrollFacade, which runs the enrolment handlers registered for IPdsEnrollHandler in
 * their order numbers under a lock per project and supplier, and batchPublish, which runs the
 * IPdsPublishHandler handlers in one transaction. The nested handler classes write to the shared
 * RAN list, and the tests compare that list to see which handlers ran and in what order.
 */
package kd.scm.pds.common.enroll;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.testsupport.StandInTest;
import kd.scm.pds.common.util.PdsProjectLockUtil;

class PdsEnrollFacadeTest extends StandInTest {

    /**
     * Shared by every handler and every test, so each test that reads it clears it first.
     */
    static final List<String> RAN = new ArrayList<>();

    /** Enrols: records the bill it got, as an app's handler would. */
    public static class Enrol implements IPdsEnrollHandler {
        @Override
        public void process(PdsEnrollContext context) {
            RAN.add("Enrol:" + context.getBillObj().getString("bidname"));
        }
    }

    /**
     * Marks the enrolment as failed with the message closed, which stops the handlers ordered
     * after it.
     */
    public static class Refuse implements IPdsEnrollHandler {
        @Override
        public void process(PdsEnrollContext context) {
            RAN.add("Refuse");
            logErrorMessage(context, null, "closed");
        }
    }

    public static class Broken implements IPdsEnrollHandler {
        @Override
        public void process(PdsEnrollContext context) {
            throw new IllegalStateException("broken");
        }
    }

    /** Enrols the same bill again while the first enrolment still holds the lock. */
    public static class Again implements IPdsEnrollHandler {
        @Override
        public void process(PdsEnrollContext context) {
            PdsEnrollContext inner = PdsEnrollFacade.enrollHandle(context.getBillObj());
            RAN.add("Again:" + inner.isSucced() + ":" + inner.getMessage());
        }
    }

    /** Publishes: saves one row per selected supplier, then fails when the operation says so. */
    public static class Publish implements IPdsPublishHandler {
        @Override
        public void process(PdsEnrollContext context) {
            // Saves one row per selected supplier before deciding whether to fail, so a failing
            // run leaves rows that only a rollback can remove.
            for (DynamicObject supplier : context.getSelectSupplierList()) {
                saved("bd_supplier", "number", "published-" + supplier.getString("number"));
            }
            if ("fail".equals(context.getOperation())) {
                throw new IllegalStateException("publish broke");
            }
        }
    }

    /**
     * Not saved, and it has no project or supplier, so all calls with it use the same lock key.
     */
    private static DynamicObject bill() {
        return create("test_enroll", "bidname", "E1");
    }

    /**
     * Counts the rows saved by Publish through their number prefix.
     */
    private static int published() {
        return QueryServiceHelper.query("bd_supplier", "id", new QFilter("number", "like", "published-%").toArray()).size();
    }

    @Test
    void enrollRunsHandlersUntilOneFailsAndReleasesTheLock() {
        RAN.clear();
        register("IPdsEnrollHandler", Enrol.class, 1);
        register("IPdsEnrollHandler", Refuse.class, 2);
        register("IPdsEnrollHandler", Enrol.class, 3);

        // Handlers run in order 1, 2, 3. Refuse at 2 fails the enrolment, so the Enrol at 3 never
        // runs.
        PdsEnrollContext context = PdsEnrollFacade.enrollHandle(bill());

        assertFalse(context.isSucced());
        assertEquals("closed", context.getMessage().toString());
        assertEquals(List.of("Enrol:E1", "Refuse"), RAN);
        String key = PdsProjectLockUtil.getEnrollLockKey(context.getProjectId(), context.getSupplierId());
        // tryLockProject succeeding proves the failed enrolment released its lock; the test then
        // holds that lock itself.
        assertTrue(PdsProjectLockUtil.tryLockProject(key));

        // a handler that throws releases the lock too
        PdsProjectLockUtil.unLockProject(key);
        // Order 0 puts Broken ahead of the others. Its exception reaches the caller unchanged, and
        // the lock is still released.
        register("IPdsEnrollHandler", Broken.class, 0);
        assertThrows(IllegalStateException.class, () -> PdsEnrollFacade.enrollHandle(bill()));
        assertTrue(PdsProjectLockUtil.tryLockProject(key));
    }

    @Test
    void enrollFailsWithoutHandlerOrWhileLocked() {
        RAN.clear();
        // With no handler registered, enrolment reports failure and nothing runs.
        assertFalse(PdsEnrollFacade.enrollHandle(bill()).isSucced());

        assertTrue(RAN.isEmpty());

        register("IPdsEnrollHandler", Again.class, 1);
        register("IPdsEnrollHandler", Enrol.class, 2);
        assertTrue(PdsEnrollFacade.enrollHandle(bill()).isSucced());
        // The inner call reports failure with its message about another enrolment in progress,
        // while the outer enrolment goes on to run Enrol and succeeds.
        assertEquals(List.of("Again:false:其他用户正在进行报名操作，请确认报名结果。", "Enrol:E1"), RAN);
    }

    @Test
    void enrollLocksOnTheBillsProjectAndSupplier() {
        register("IPdsEnrollHandler", Enrol.class, 1);
        DynamicObject supplier = saved("bd_supplier", "number", "S1");
        DynamicObject project = saved("src_project", "name", "P1");
        // Holding the lock for this project and supplier makes the first enrolment fail. A bill
        // with another project and the same supplier still succeeds, so the key covers both ids.
        PdsProjectLockUtil.tryLockProject(PdsProjectLockUtil.getEnrollLockKey(project.getLong("id"), supplier.getLong("id")));

        assertFalse(PdsEnrollFacade.enrollHandle(create("test_enroll", "project", project, "supplier", supplier)).isSucced());
        assertTrue(PdsEnrollFacade.enrollHandle(create("test_enroll", "project", saved("src_project", "name", "P2"),
                "supplier", supplier)).isSucced());
    }

    @Test
    void batchPublishRunsInOneTransactionAndRollsBackOnError() {
        register("IPdsPublishHandler", Publish.class, 1);
        List<DynamicObject> suppliers = List.of(create("bd_supplier", "number", "S1"),
                create("bd_supplier", "number", "S2"));

        // Each of the two selected suppliers gives one published row.
        PdsEnrollContext context = PdsEnrollFacade.batchPublish(bill(), suppliers, "publish");
        assertTrue(context.isSucced());
        assertEquals(2, published());

        KDBizException error = assertThrows(KDBizException.class,
                () -> PdsEnrollFacade.batchPublish(bill(), suppliers, "fail"));
        assertTrue(error.getMessage().contains("publish broke"));
        // The count is still 2, so the rows saved by the failing run before it threw were rolled
        // back.
        assertEquals(2, published());
    }
}
