/*
 * Checks that PdsAutoTaskHelper.execute runs every executor registered under the context's
 * extension number in ascending order, passing each its position through context.getOrder()
 * starting at 1, and runs nothing for an unregistered number.
 */
package kd.scm.pds.common.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.scm.pds.common.testsupport.StandInTest;

class PdsAutoTaskHelperTest extends StandInTest {

    /**
     * register stores only a class name, so the executors report their calls through this static
     * list, which is cleared before each run.
     */
    static final List<String> RAN = new ArrayList<>();

    public static class Archive implements IPdsAutoTaskExecutor {
        @Override
        public void execute(PdsAutoTaskContext context) {
            RAN.add("Archive" + context.getOrder() + ":" + context.getParamMap().get("batchnumber"));
        }
    }

    public static class Clean implements IPdsAutoTaskExecutor {
        @Override
        public void execute(PdsAutoTaskContext context) {
            RAN.add("Clean" + context.getOrder());
        }
    }

    @Test
    void executeRunsTheConfiguredExecutorsInOrderNumberingThemFromOne() {
        // Registered out of order, with Clean at 2 before Archive at 1; the "other" registration
        // must not run.
        register("nightly", Clean.class, 2);
        register("nightly", Archive.class, 1);
        register("other", Clean.class, 1);
        RAN.clear();
        PdsAutoTaskContext context = new PdsAutoTaskContext();
        context.setExtPluginNumber("nightly");
        context.getParamMap().put("batchnumber", 50);

        PdsAutoTaskHelper.execute(context);

        assertEquals(List.of("Archive1:50", "Clean2"), RAN);
        RAN.clear();
        context.setExtPluginNumber("none");
        PdsAutoTaskHelper.execute(context);
        assertEquals(List.of(), RAN);
    }
}
