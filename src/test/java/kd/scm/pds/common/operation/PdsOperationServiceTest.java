/*
 * Exercises the two operation service plugins, PdsOperationService and PdsOperationServiceOp, on
 * the src_project audit operation. Handlers registered under the entity and operation number, and
 * under its _after and _afterTX suffixes, are expected to run once each and in that order, with
 * the bill's id given as both bill id and project id. Every handler appends to the shared static
 * RAN list, which runAll clears first, so each plugin's run is checked on its own. The
 * prepare-properties checks show which handlers and validators add field keys, and a second test
 * checks which copy of the bill handlers receive.
 */
package kd.scm.pds.common.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.testsupport.StandInTest;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcCommonValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

class PdsOperationServiceTest extends StandInTest {

    /**
     * Static because the framework, not the test, builds the handlers; each entry reads
     * number:billId:projectId:name.
     */
    static final List<String> RAN = new ArrayList<>();

    public static class Recorder implements IExtPluginHandler {
        @Override
        public Set<String> getOnPreparePropertys() {
            // Each subclass answers with its own simple name, such as field_Before, so the
            // prepare-properties check can tell which handlers were consulted.
            return Set.of("field_" + getClass().getSimpleName());
        }

        @Override
        public void process(ExtPluginContext ctx) {
            RAN.add(ctx.getPluginNumber() + ":" + ctx.getBillId() + ":" + ctx.getProjectId() + ":"
                    + ctx.getBillObj().getString("name"));
        }
    }

    public static class Before extends Recorder {
    }

    public static class After extends Recorder {
    }

    public static class AfterTx extends Recorder {
    }

    public static class FieldValidator implements ISrcValidator {
        @Override
        public Set<String> getOnPreparePropertys() {
            return Set.of("field_validator");
        }

        @Override
        public void validate(SrcValidatorData data) {
        }
    }

    /**
     * Phases run in framework order; initialize comes first because it binds the entity and the
     * audit key, which the test pairs with the number src_project_audit. Clearing RAN keeps each
     * plugin's record separate.
     */
    private static void runAll(AbstractOperationServicePlugIn plugin, OperateOption option, DynamicObject bill) {
        RAN.clear();
        plugin.initialize(EntityMetadataCache.getDataEntityType("src_project"), "audit", option);
        DynamicObject[] bills = {bill};
        plugin.beginOperationTransaction(new BeginOperationTransactionArgs("audit", bills));
        plugin.endOperationTransaction(new EndOperationTransactionArgs("audit", bills));
        plugin.afterExecuteOperationTransaction(new AfterOperationArgs("audit", bills));
    }

    @Test
    void dispatchesEachPhaseToItsNumberAndPreparesHandlerFields() {
        register("src_project_audit", Before.class);
        register("src_project_audit_after", After.class);
        register("src_project_audit_afterTX", AfterTx.class);
        saved("pds_validatorconfig", "bizobject", saved("bos_entityobject", "number", "src_project"), "operation",
                "audit", "pluginname", FieldValidator.class.getName(), "status", "C", "enable", "1");
        DynamicObject bill = saved("src_project", "name", "P1");
        long id = bill.getLong("id");

        for (AbstractOperationServicePlugIn plugin : List.of(new PdsOperationService(), new PdsOperationServiceOp())) {
            runAll(plugin, null, bill);
            // The id appears twice because a src_project bill is expected to serve as its own
            // project.
            assertEquals(List.of("src_project_audit:" + id + ":" + id + ":P1",
                    "src_project_audit_after:" + id + ":" + id + ":P1",
                    "src_project_audit_afterTX:" + id + ":" + id + ":P1"), RAN);

            PreparePropertysEventArgs args = new PreparePropertysEventArgs();
            plugin.onPreparePropertys(args);
            assertTrue(args.getFieldKeys().contains("field_Before"));
            assertTrue(args.getFieldKeys().contains("field_After"));
            assertTrue(args.getFieldKeys().contains("field_validator"));
            // The afterTX handler's fields are not requested, while the fields of the begin and
            // after handlers and of the validator are.
            assertFalse(args.getFieldKeys().contains("field_AfterTx"));
        }
        PdsOperationService plugin = new PdsOperationService();
        plugin.initialize(EntityMetadataCache.getDataEntityType("src_project"), "audit", null);
        PreparePropertysEventArgs args = new PreparePropertysEventArgs();
        plugin.onPreparePropertys(args);
        // Beyond handler fields, the plugin is expected to request the id, the open status and
        // tplentry's tmp_component.
        assertTrue(args.getFieldKeys().containsAll(List.of("id", "openstatus", "tplentry.tmp_component")));

        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        // The Op variant is expected to put SrcCommonValidator first in the validator list.
        new PdsOperationServiceOp().onAddValidators(validators);
        assertTrue(validators.getValidators().get(0) instanceof SrcCommonValidator);
    }

    @Test
    void listModeReloadsTheStoredBills() {
        register("src_project_audit", Before.class);
        DynamicObject bill = saved("src_project", "name", "stored");
        // The name changes in memory only, so the recorded name shows whether a handler got the
        // stored copy or the passed-in copy.
        bill.set("name", "edited");
        OperateOption option = OperateOption.create();
        option.setVariableValue("modeltypeforwf", "list");

        runAll(new PdsOperationService(), option, bill);
        // With modeltypeforwf set to list, PdsOperationService hands the handler the reloaded
        // bill, still named stored.
        assertTrue(RAN.get(0).endsWith(":stored"));

        runAll(new PdsOperationServiceOp(), OperateOption.create(), bill);
        // PdsOperationServiceOp, given an option without that flag, passes the edited in-memory
        // object through.
        assertTrue(RAN.get(0).endsWith(":edited"));
    }
}
