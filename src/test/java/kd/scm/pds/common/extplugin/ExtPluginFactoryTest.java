/*
 * Checks how ExtPluginFactory selects and runs IExtPluginHandler classes saved as pds_extplugin
 * rows under a number. register saves one row per handler. run clears the shared RAN log, calls
 * executeExtplugin and returns the context, so each assertion sees only that run's handlers. Every
 * handler appends its simple name to RAN, and Failing also marks the context unsuccessful.
 */
package kd.scm.pds.common.extplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.scm.pds.common.testsupport.StandInTest;

class ExtPluginFactoryTest extends StandInTest {

    /**
     * The list is static and shared by all tests and handlers, so run must clear it before every
     * execution.
     */
    static final List<String> RAN = new ArrayList<>();

    public static class First implements IExtPluginHandler {
        @Override
        public void process(ExtPluginContext context) {
            RAN.add("First");
        }
    }

    public static class Second implements IExtPluginHandler {
        @Override
        public void process(ExtPluginContext context) {
            RAN.add("Second");
        }
    }

    public static class Failing implements IExtPluginHandler {
        @Override
        public void process(ExtPluginContext context) {
            RAN.add("Failing");
            // This call, from IExtPluginHandler, turns the context's success flag off with the
            // given message.
            getUnSuccedResult(context, "failed");
        }
    }

    private static void register(String number, Class<?> handler, int order, String status, String enable) {
        saved("pds_extplugin", "number", number, "pluginname", handler.getName(), "order", order,
                "status", status, "enable", enable);
    }

    private static ExtPluginContext run(String number, boolean isFailContinue, String defaultClass) {
        RAN.clear();
        ExtPluginContext context = new ExtPluginContext();
        ExtPluginFactory.executeExtplugin(number, context, isFailContinue, defaultClass);
        return context;
    }

    @Test
    void runsOnlyAuditedEnabledRowsOfTheNumberInOrder() {
        // The rows are saved out of order, and the order field still makes First run before
        // Second. Rows with status A, enable 0 or another number never run. Failing, passed as the
        // default class, is ignored because rows exist.
        register("Job", Second.class, 2, "C", "1");
        register("Job", First.class, 1, "C", "1");
        register("Job", Failing.class, 0, "A", "1");
        register("Job", Failing.class, 0, "C", "0");
        register("Other", Failing.class, 0, "C", "1");

        ExtPluginContext context = run("Job", true, Failing.class.getName());

        assertEquals(List.of("First", "Second"), RAN);
        assertTrue(context.isSucced());
    }

    @Test
    void defaultClassRunsOnlyWhenNothingIsRegistered() {
        // With no row under the number, the default class runs alone. With a null default nothing
        // runs and the context reports failure.
        assertTrue(run("None", true, First.class.getName()).isSucced());
        assertEquals(List.of("First"), RAN);

        ExtPluginContext context = run("None", true, null);
        assertTrue(RAN.isEmpty());
        assertFalse(context.isSucced());
    }

    @Test
    void stopOnErrorSkipsLaterHandlersButFailContinueRunsThem() {
        register("Chain", Failing.class, 1, "C", "1");
        register("Chain", Second.class, 2, "C", "1");

        // With isFailContinue false, the chain stops after Failing and the second log entry ends
        // with skipped. With true, Second still runs after the failure.
        ExtPluginContext stopped = run("Chain", false, null);
        assertEquals(List.of("Failing"), RAN);
        assertFalse(stopped.isSucced());
        assertTrue(stopped.getExecutionLogs().get(1).endsWith("skipped"));

        run("Chain", true, null);
        assertEquals(List.of("Failing", "Second"), RAN);
    }

    @Test
    void singleInstancesArePooledPerClass() {
        register("A", First.class, 1, "C", "1");
        register("B", First.class, 1, "C", "1");
        ExtPluginFactory factory = ExtPluginFactory.getInstance();

        // Two numbers naming one class yield the same instance. Repeated lookups by number also
        // return the same object.
        Object a = factory.getExtPluginInstancesSingle("A", null).get(0);
        Object b = factory.getExtPluginInstancesSingle("B", null).get(0);
        assertSame(a, b);
        Object byNumber = factory.getExtPluginInstanceSingle("A", null);
        assertSame(byNumber, factory.getExtPluginInstanceSingle("A", null));
    }
}
