/*
 * Tests the data-change pipeline. DataValidateFactory runs the validator classes named in a plugin
 * list against a ValidateEvent, and DataHandleFactory runs the handler classes named in a list
 * against a HandleEvent. The nested services record their runs in the shared RAN list, which tests
 * clear first, so the call order can be checked. DataChangeResult then combines the validate
 * result and the handle result.
 */
package kd.scm.pds.common.change;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.scm.pds.common.testsupport.StandInTest;

/** The change pipeline with services an app hands in. */
class DataChangeFactoryTest extends StandInTest {

    /**
     * This list is static and shared by every service instance, and its exact order is asserted,
     * so tests that use it must not run at the same time.
     */
    static final List<String> RAN = new ArrayList<>();

    /** Fails when the project's name is "late"; loads the project through the shared event cache. */
    public static class NameCheck implements IDataValidateService {
        @Override
        public ValidateResult validate(ValidateEvent event) {
            RAN.add("name");
            ValidateResult result = new ValidateResult();
            return "late".equals(getProjectObj(event, "src_project").getString("name"))
                    ? getUnSuccedResult(result, "too late") : result;
        }
    }

    public static class Boom implements IDataValidateService {
        @Override
        public ValidateResult validate(ValidateEvent event) {
            throw new IllegalStateException("broken");
        }
    }

    public static class Step implements IDataHandleService {
        @Override
        public HandleResult handle(HandleEvent event) {
            RAN.add("step");
            HandleResult result = new HandleResult();
            result.setMessage("done");
            return result;
        }
    }

    public static class Refuse implements IDataHandleService {
        @Override
        public HandleResult handle(HandleEvent event) {
            RAN.add("refuse");
            HandleResult result = new HandleResult();
            result.setSuccess(false);
            result.setMessage("no");
            return result;
        }
    }

    /**
     * Saves a project named "late" and wraps a src_compare object pointing to it, so NameCheck
     * always fails here.
     */
    private static ValidateResult validate(String... plugins) {
        long project = saved("src_project", "name", "late").getLong("id");
        ValidateEvent event = new ValidateEvent();
        event.setObj(create("src_compare", "project", project));
        DataValidateFactory factory = DataValidateFactory.create();
        factory.setValidateEvent(event);
        factory.setPluginList(List.of(plugins));
        return factory.doValidate();
    }

    @Test
    void validatorsAllRunOnceAndHandlersStopAtTheFirstFailure() {
        RAN.clear();
        // NameCheck is listed twice but RAN gets one entry, so a repeated class name runs once.
        // The unknown class does not stop the run; its not-found message is appended after the
        // failure message, separated by a newline.
        ValidateResult validated = validate(NameCheck.class.getName(), "app.Missing", NameCheck.class.getName());
        assertFalse(validated.isSuccess());
        assertEquals(List.of("name"), RAN);
        assertEquals("too late\napp.Missing没有找到对应的实现类。", validated.getMessage());
        // A newly created factory starts with empty event params, so nothing carries over from the
        // factory used above.
        assertTrue(DataValidateFactory.create().getValidateEvent().getParams().isEmpty());

        DataHandleFactory handler = DataHandleFactory.create();
        handler.setHandleEvent(new HandleEvent());
        // The plugin map gives a class its display name in the logs: Step is logged as "Step",
        // while Refuse has no entry and is logged by its full class name.
        handler.setPluginMap(Map.of(Step.class.getName(), "Step"));
        // Refuse fails, so the Step listed after it never runs and RAN ends with step, refuse.
        handler.setPluginList(List.of(Step.class.getName(), Refuse.class.getName(), Step.class.getName()));
        HandleResult handled = handler.doHandle();
        assertTrue(DataHandleFactory.create().getPluginList().isEmpty());
        assertEquals(List.of("name", "step", "refuse"), RAN);
        assertEquals(List.of("Step=>done", Refuse.class.getName() + "=>no"), handled.getHandLogList());
        // The handle message keeps only failing entries, each ending in a newline. The successful
        // step's text appears only in the hand log list.
        assertTrue(handled.getMessage().endsWith(Refuse.class.getName() + "=>no\n"));
        assertFalse(handled.getMessage().contains("done"));

        DataChangeResult change = new DataChangeResult();
        change.setValidateResult(validated);
        change.setHandleResult(handled);
        // With both results set, DataChangeResult reports the handle message.
        assertEquals(handled.getMessage(), change.getMessage());
    }

    @Test
    void aThrowingValidatorStopsTheRunAndAMissingHandlerEndsIt() {
        // The exception thrown by Boom becomes a failed result whose message names the class and
        // contains the exception text.
        ValidateResult validated = validate(Boom.class.getName(), NameCheck.class.getName());
        assertFalse(validated.isSuccess());
        assertTrue(validated.getMessage().contains(Boom.class.getName()) && validated.getMessage().contains("broken"));

        RAN.clear();
        DataHandleFactory handler = DataHandleFactory.create();
        // An unknown handler class fails the run at once: the Step after it never runs, and the
        // message is only the not-found text. No HandleEvent is set, and doHandle still returns a
        // result.
        handler.setPluginList(List.of("app.Missing", Step.class.getName()));
        HandleResult handled = handler.doHandle();
        assertFalse(handled.isSuccess());
        assertTrue(RAN.isEmpty());
        assertEquals("app.Missing没有找到对应的实现类。", handled.getMessage());
    }
}
