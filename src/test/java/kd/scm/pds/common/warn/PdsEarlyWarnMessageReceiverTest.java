/*
 * Checks that the receiver returns only the warn context's default receivers when no handler is
 * registered, and the defaults followed by the handlers' collected ids once handlers are
 * registered.
 */
package kd.scm.pds.common.warn;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.scm.pds.common.testsupport.StandInTest;

class PdsEarlyWarnMessageReceiverTest extends StandInTest {

    /** Adds the creator of each warned row as a receiver. */
    public static class Creators implements IPdsEarlyWarnHandler {
        @Override
        public void process(PdsEarlyWarnContext context) {
            List<Long> ids = new ArrayList<>();
            for (DynamicObject row : context.getDynamicObjects()) {
                // Ids are collected only when the handle type is "receiver", so the final
                // assertion expects the receiver to set that type.
                if ("receiver".equals(context.getHandleType())) {
                    ids.add(row.getLong("creator.id"));
                }
            }
            // Replaces the context's list instead of appending to it, so this handler has to run
            // before Manager.
            context.setReceiverIds(ids);
        }
    }

    /** Adds one more receiver to what the previous handler collected. */
    public static class Manager implements IPdsEarlyWarnHandler {
        @Override
        public void process(PdsEarlyWarnContext context) {
            // Adds to the list Creators left on the context, which is why 99 comes last in the
            // expected result.
            context.getReceiverIds().add(99L);
        }
    }

    private static void register(Class<?> handler, int order) {
        register("IPdsEarlyWarnHandler", handler, order);
    }

    @Test
    void receiverAddsIdsCollectedByTheHandlersToTheDefaultReceivers() {
        EarlyWarnContext warnContext = new EarlyWarnContext();
        warnContext.setReceiverIds(List.of(1L));
        DynamicObject ann = saved("bos_user", "name", "Ann");
        DynamicObject bob = saved("bos_user", "name", "Bob");
        DynamicObject[] rows = {create("src_project", "creator", ann), create("src_project", "creator", bob)};

        // No handler is registered yet, so only the default id 1 is expected.
        assertEquals(List.of(1L), new PdsEarlyWarnMessageReceiver().getReceiverIds(warnContext, rows));

        register(Creators.class, 1);
        register(Manager.class, 2);
        // Expected order: default 1, then Ann's and Bob's ids in row order from Creators (order
        // 1), then 99 from Manager (order 2).
        assertEquals(List.of(1L, ann.getLong("id"), bob.getLong("id"), 99L), new PdsEarlyWarnMessageReceiver().getReceiverIds(warnContext, rows));
    }
}
