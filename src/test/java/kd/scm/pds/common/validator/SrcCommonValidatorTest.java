/*
 * Tests the configurable validation pipeline. Validator configs, keyed by business object and
 * operation, name a validator class, an order, an error level and a remark.
 * SrcCommonValidatorHelper.validate runs the matching configs in order and returns "level_message"
 * strings, or null when no config matches. Configs are narrowed by filter plugins listed in an
 * enabled pds_extfilter scheme. The same pipeline is reached through a form operation plugin and
 * through the platform validator SrcCommonValidator. The saved configs, entity objects and schemes
 * persist only within each test.
 */
package kd.scm.pds.common.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.mvc.form.FormView;
import kd.scm.pds.common.testsupport.StandInTest;

class SrcCommonValidatorTest extends StandInTest {

    /** An app's validator: the bill needs a name. */
    public static class NeedsName implements ISrcValidator {
        @Override
        public void validate(SrcValidatorData data) {
            if (data.getBillObj().getString("name").isEmpty()) {
                getUnSuccedResult(data, "no name");
            }
        }
    }

    /** An app's validator that always fails without its own message. */
    public static class AlwaysFails implements ISrcValidator {
        @Override
        public void validate(SrcValidatorData data) {
            data.setSucced(false);
        }
    }

    /**
     * Builds an enabled config (status C, enable "1") for src_project under the given operation.
     * The validator is stored by its class name.
     */
    static DynamicObject config(String operation, Class<?> plugin, int order, String level, String remark) {
        return create("pds_validatorconfig", "bizobject", bizObject("src_project"), "operation", operation,
                "pluginname", plugin.getName(), "order", order, "errorlevel", level, "remark", remark,
                "status", "C", "enable", "1");
    }

    /**
     * Reuses an existing entity object with this number, if any. This keeps every config of a test
     * pointing at one bos_entityobject.
     */
    static DynamicObject bizObject(String number) {
        DynamicObject found = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle("bos_entityobject", "id,number",
                new kd.bos.orm.query.QFilter("number", "=", number).toArray());
        return null != found ? found : saved("bos_entityobject", "number", number);
    }

    @Test
    void submitIsCancelledWithTheConfiguredMessages() {
        // The order values run opposite to the save order, and the audit config must not run for
        // submit.
        save(config("submit", AlwaysFails.class, 2, "1", "check the rules"));
        save(config("submit", NeedsName.class, 1, "2", ""));
        save(config("audit", AlwaysFails.class, 1, "1", "audit only"));
        FormView view = new FormView("src_project");
        view.addPlugin(new SrcOperationValidateForView());

        OperationResult result = view.invokeOperation("submit");
        assertFalse(result.isSuccess());
        // The message is built as follows. Order 1 comes first and gives level 2 with NeedsName's
        // own text. Order 2 gives level 1 with the remark. The parts are joined by a comma.
        assertEquals("2_no name,1_check the rules", result.getMessage());

        view.getModel().setValue("name", "P");
        assertEquals(List.of("1_check the rules"),
                SrcCommonValidatorHelper.validate(view.getModel().getDataEntity(), "src_project", "submit", view));
        // With no config for "save" the helper returns null, not an empty list.
        assertNull(SrcCommonValidatorHelper.validate(view.getModel().getDataEntity(), "src_project", "save", view));
    }

    @Test
    void hostValidatorAddsMessagesReloadingBillsInListMode() {
        save(config("submit", NeedsName.class, 1, "2", ""));
        // The stored bill has an empty name. The in-memory copy with the same id carries "edited",
        // so the outcome shows which one was checked.
        DynamicObject stored = saved("src_project", "name", "");
        DynamicObject stale = create("src_project", "name", "edited");
        stale.set("id", stored.getLong("id"));

        assertEquals(List.of(), run(stale, OperateOption.create()));
        OperateOption listMode = OperateOption.create();
        listMode.setVariableValue("modeltypeforwf", "list");
        // With modeltypeforwf set to "list" the validator reloads the stored bill and finds the
        // empty name. The config's level "2" is reported as FatalError.
        assertEquals(List.of("no name FatalError"), run(stale, listMode));
    }

    /**
     * Runs the platform validator for src_project submit over one bill. It returns each error as
     * its message and level, separated by a space.
     */
    static List<String> run(DynamicObject bill, OperateOption option) {
        SrcCommonValidator validator = new SrcCommonValidator();
        validator.initialize(new ValidateContext("src_project", "submit", option),
                new ExtendedDataEntity[] {new ExtendedDataEntity(bill, 0, 0)});
        validator.validate();
        return validator.getValidateResult().getAllErrorInfo().stream()
                .map(e -> e.getMessage() + " " + e.getLevel()).collect(Collectors.toList());
    }

    /**
     * Adds one base-data value to a multi-select limit field of the config, then saves the config.
     */
    static void limit(DynamicObject config, String field, DynamicObject value) {
        config.getDynamicObjectCollection(field).addNew().set("fbasedataid", value);
        save(config);
    }

    @Test
    void configRowsAreExcludedBySourceTypeFlowAndSchemePlugins() {
        DynamicObject typeA = saved("pds_sourcetype", "number", "A");
        DynamicObject typeB = saved("pds_sourcetype", "number", "B");
        DynamicObject flowF = saved("pds_flowconfig", "number", "F");
        DynamicObject flowG = saved("pds_flowconfig", "number", "G");
        // Fields ending in 2 list values that exclude a config; the plain fields list the only
        // values it applies to.
        limit(config("submit", AlwaysFails.class, 1, "1", "excluded for A"), "sourcetype2", typeA);
        limit(config("submit", AlwaysFails.class, 2, "1", "only for B"), "sourcetype", typeB);
        save(config("submit", AlwaysFails.class, 3, "0", "all"));
        limit(config("submit", AlwaysFails.class, 4, "1", "only flow F"), "srctype", flowF);
        limit(config("submit", AlwaysFails.class, 5, "1", "not flow F"), "srctype2", flowF);
        // The scheme numbered ISrcValidator enables the source-type and source-flow filter plugins
        // for these validators.
        DynamicObject scheme = create("pds_extfilter", "number", "ISrcValidator", "status", "C", "enable", "1");
        for (Class<?> plugin : List.of(ValidatorFilterBySourceType.class, ValidatorFilterBySourceFlow.class)) {
            DynamicObject row = scheme.getDynamicObjectCollection("entryentity").addNew();
            row.set("pluginname", plugin.getName());
            row.set("entryenable", true);
        }
        save(scheme);

        DynamicObject billA = create("src_project", "sourcetype", typeA, "srctype", flowG);
        // Bill A has type A and flow G. Config 1 excludes A, config 2 needs B, and config 4 needs
        // flow F. That leaves "all" and "not flow F".
        assertEquals(List.of("0_all", "1_not flow F"),
                SrcCommonValidatorHelper.validate(billA, "src_project", "submit", null));
        DynamicObject billB = create("src_project", "sourcetype", typeB, "srctype", flowF);
        // Bill B has type B and flow F. This passes configs 1 to 4, and only config 5, which
        // excludes F, drops out. Level "0" is kept as the prefix of "all".
        assertEquals(List.of("1_excluded for A", "1_only for B", "0_all", "1_only flow F"),
                SrcCommonValidatorHelper.validate(billB, "src_project", "submit", null));
    }

    @Test
    void bidChangesMatchRowsOfTheirChangeTemplate() {
        DynamicObject tplA = saved("pds_sourcetype", "number", "TA");
        DynamicObject tplB = saved("pds_sourcetype", "number", "TB");
        // These configs set no errorlevel, yet the messages below carry the prefix 1.
        DynamicObject forA = create("pds_validatorconfig", "bizobject", bizObject("src_bidchange"), "operation", "submit",
                "pluginname", AlwaysFails.class.getName(), "order", 1, "remark", "A only", "status", "C", "enable", "1");
        forA.getDynamicObjectCollection("changetype").addNew().set("fbasedataid", tplA);
        save(forA);
        DynamicObject notB = create("pds_validatorconfig", "bizobject", bizObject("src_bidchange"), "operation", "submit",
                "pluginname", AlwaysFails.class.getName(), "order", 2, "remark", "not B", "status", "C", "enable", "1");
        notB.getDynamicObjectCollection("changetype2").addNew().set("fbasedataid", tplB);
        save(notB);
        DynamicObject scheme = create("pds_extfilter", "number", "ISrcValidator", "status", "C", "enable", "1");
        DynamicObject row = scheme.getDynamicObjectCollection("entryentity").addNew();
        row.set("pluginname", ValidatorFilterByChangeType.class.getName());
        row.set("entryenable", true);
        save(scheme);

        assertEquals(List.of("1_A only", "1_not B"), SrcCommonValidatorHelper.validate(
                create("src_bidchange", "template", tplA), "src_bidchange", "submit", null));
        // Template TB matches neither config: it is not TA, and it is excluded by notB. With
        // nothing left the helper returns null.
        assertNull(SrcCommonValidatorHelper.validate(
                create("src_bidchange", "template", tplB), "src_bidchange", "submit", null));
    }
}
