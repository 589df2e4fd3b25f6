/*
 * Tests PdsCarryValueFacade.carryValueToComponent, which pushes a field of the src_project main
 * form into its child component forms. Components are child views whose page ids the main form
 * keeps in its page cache under their form key. Handlers are found by the registration key
 * src_project_<component>_<property>. A pds_fieldmapper from pds_flowconfig to a component maps
 * flow fields onto component fields. Only components that have a handler registered for the
 * property receive values and an action.
 */
package kd.scm.pds.common.carryvalue;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.scm.pds.common.testsupport.StandInTest;

class PdsCarryValueFacadeTest extends StandInTest {

    private static FormView component(FormView main, String key) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(key);
        p.setParentPageId(main.getPageId());
        FormView comp = new FormView(p);
        // The facade finds a component's view through this cache entry, keyed by the component's
        // form id.
        main.getPageCache().put(key, comp.getPageId());
        return comp;
    }

    private static DynamicObject entityObject(String number) {
        // The id and number are both the form number, so the field mapper can name its source and
        // target bills by that number.
        return saved("bos_entityobject", "id", number, "number", number);
    }

    @Test
    void projectValuesAndMappedFlowFieldsReachOnlyComponentsWithHandlers() {
        DynamicObject cls = saved("pds_sourcetype", "number", "CLS");
        DynamicObject type = saved("pds_sourcetype", "number", "TYPE");
        DynamicObject flow = saved("pds_flowconfig", "number", "F", "sourceclass", cls, "isneedinvite", true);
        DynamicObject mapper = create("pds_fieldmapper", "sourcebill", entityObject("pds_flowconfig"), "targetbill",
                entityObject("test_basecomp"), "status", "C");
        DynamicObject map = mapper.getDynamicObjectCollection("entryentity").addNew();
        map.set("sourcefield", "isneedinvite");
        map.set("targetfield", "needinvite");
        save(mapper);
        DynamicObject template = create("pds_tplconfig", "number", "T");
        template.getDynamicObjectCollection("compentry").addNew().set("bizobject", "test_purlistcomp");
        save(template);
        // These register the srctype handler for test_basecomp and the taxtype handler for
        // test_purlistcomp. The taxtype handler only comes into play on the later taxtype call.
        register("src_project_test_basecomp_srctype", PdsProjectBaseinfoSrctype.class);
        register("src_project_test_purlistcomp_taxtype", PdsProjectCompHeadTaxType.class);

        FormView main = new FormView("src_project");
        main.getModel().setValue("srctype", flow);
        main.getModel().setValue("sourcetype", type);
        main.getModel().setValue("managetype", "2");
        main.getModel().setValue("taxtype", "2");
        main.getModel().setValue("template", template);
        FormView base = component(main, "test_basecomp");
        FormView list = component(main, "test_purlistcomp");

        PdsCarryValueFacade.carryValueToComponent(main, "srctype", List.of("test_basecomp", "test_purlistcomp"));
        DynamicObject data = base.getModel().getDataEntity();
        // Carrying srctype copies sourcetype, the flow's sourceclass and managetype, and maps the
        // flow's isneedinvite into needinvite on the base component.
        assertEquals(List.of("TYPE", "CLS", "2", true), List.of(data.getString("sourcetype.number"),
                data.getString("sourceclass.number"), data.getString("managetype"), data.getBoolean("needinvite")));
        // Only the base component gets an action and a dataLoadedCallBack, because the list
        // component has no srctype handler, so its taxtype stays empty.
        assertEquals(List.of(base.getPageId()), main.getSentActionPageIds());
        assertEquals(List.of("dataLoadedCallBack"), base.getClientCallBacks());
        assertEquals("", list.getModel().getValue("taxtype"));

        // With a null component list the value still reaches test_purlistcomp, the only component
        // in the template's compentry.
        PdsCarryValueFacade.carryValueToComponent(main, "taxtype", null);
        assertEquals("2", list.getModel().getValue("taxtype"));
        // Sent actions accumulate across calls, so the list page id is appended after the base
        // page id.
        assertEquals(List.of(base.getPageId(), list.getPageId()), main.getSentActionPageIds());

        // A handler registered after earlier calls still takes effect on the next call.
        register("src_project_test_purlistcomp_decisiontype", PdsProjectCompHeadDecisionType.class);
        main.getModel().setValue("decisiontype", "3");
        PdsCarryValueFacade.carryValueToComponent(main, "decisiontype", null);
        assertEquals("3", list.getModel().getValue("decisiontype"));
    }

    @Test
    void ruleAndBidOpenHandlersCopyTheMappedFlowFields() {
        DynamicObject flow = saved("pds_flowconfig", "number", "F", "isneedinvite", true);
        DynamicObject mapper = create("pds_fieldmapper", "sourcebill", entityObject("pds_flowconfig"), "targetbill",
                entityObject("test_basecomp"), "status", "C");
        DynamicObject map = mapper.getDynamicObjectCollection("entryentity").addNew();
        map.set("sourcefield", "isneedinvite");
        map.set("targetfield", "needinvite");
        save(mapper);
        FormView main = new FormView("src_project");
        main.getModel().setValue("srctype", flow);
        FormView base = component(main, "test_basecomp");
        // Each handler is registered under its own simple class name as the property, so each run
        // reaches exactly one handler. needinvite is reset to false first, so a true value proves
        // that this handler copied the mapped field.
        for (Class<?> handler : List.of(PdsProjectBidopenconfigSrctype.class, PdsProjectVieRuleSrctype.class,
                PdsProjectWinRuleSrctype.class)) {
            String property = handler.getSimpleName();
            register("src_project_test_basecomp_" + property, handler);
            base.getModel().setValue("needinvite", false);
            PdsCarryValueFacade.carryValueToComponent(main, property, List.of("test_basecomp"));
            assertEquals(true, base.getModel().getDataEntity().getBoolean("needinvite"), property);
        }
    }
}
