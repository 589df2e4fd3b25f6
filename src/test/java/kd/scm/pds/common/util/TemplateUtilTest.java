/*
 * Verifies template modules and component records. A pds_tplconfig's compentry keys are copied
 * into a bill's tplentry, and component records are created and found per bill and key. Keys are
 * also collected from a flow's node and sub-node templates. The default template is chosen through
 * an active pds_tplconfig_filter scheme whose plug-in, NodeTemplate, filters by node number.
 * Component rows are loaded into a form entry at the end.
 */
package kd.scm.pds.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.extfilter.ExtFilterContext;
import kd.scm.pds.common.extfilter.IExtFilterPlugin;
import kd.scm.pds.common.testsupport.StandInTest;

class TemplateUtilTest extends StandInTest {

    /** A template scheme plug-in as an app registers it: the template numbered like the node. */
    public static class NodeTemplate implements IExtFilterPlugin<ExtFilterContext> {
        @Override
        public Map<String, Object> getQFilter(ExtFilterContext context) {
            // Selects the template whose number equals the biznodenumber parameter, so node number
            // T2 picks template T2 and T9 finds none.
            return getQFilterMap(new QFilter("number", "=", context.getParamMap().get("biznodenumber")), null);
        }
    }

    /**
     * Saves a template with one compentry row per key; an empty key still makes a row.
     */
    private static DynamicObject template(String number, String... compKeys) {
        DynamicObject tpl = create("pds_tplconfig", "number", number);
        for (String key : compKeys) {
            tpl.getDynamicObjectCollection("compentry").addNew().set("bizobject", key);
        }
        return save(tpl);
    }

    @Test
    void templateModulesAndComponentRecordsOfABill() {
        DynamicObject tpl = template("T1", "src_project_man", "");
        DynamicObject project = create("src_project", "template", tpl);
        TemplateUtil.createTplEntryDataByTemplate(project, tpl);
        save(project);
        // Both module rows count, but the empty bizobject is left out of the key lists.
        assertEquals(2, TemplateUtil.getTplEntryList(project).size());
        assertEquals(Arrays.asList("src_project_man"), TemplateUtil.getCompKeyListByTplEntry(project, false));
        assertEquals(Arrays.asList("src_project_man"), TemplateUtil.getCompKeyList(project));

        DynamicObject comp = TemplateUtil.createCompData("src_project", project.getLong("id"), "src_project_man");
        assertEquals(comp.getPkValue(), TemplateUtil.getCompData(project, "src_project_man").getPkValue());
        assertEquals(comp.getPkValue(), TemplateUtil.getComponentData(project.getPkValue(), "src_project",
                "src_project_man").getPkValue());
        // The same bill id under bill type tnd_other finds no component record.
        assertNull(TemplateUtil.getComponentData(project.getPkValue(), "tnd_other", "src_project_man"));
        assertEquals(Arrays.asList(comp.getLong("id")), TemplateUtil.getCompIdList(project));

        DynamicObject tpl2 = template("T2", "src_project_man");
        DynamicObject target = create("src_project", "template", tpl2);
        // Copying with true points the target's row at tpl2 and records the source template's id
        // as text in srctplid.
        TemplateUtil.createTplEntryData(project, target, true);
        DynamicObject copied = target.getDynamicObjectCollection("tplentry").get(0);
        assertEquals(tpl2.getPkValue(), copied.getDynamicObject("tmp_template").getPkValue());
        assertEquals(String.valueOf(tpl.getPkValue()), copied.getString("srctplid"));
        // a module row without a template is passed over
        target.getDynamicObjectCollection("tplentry").addNew().set("tmp_bizobject", "src_memberclarify");
        assertEquals(2, TemplateUtil.getTplEntryList(target, tpl2).size());
        assertEquals(Arrays.asList("src_project_man"), TemplateUtil.getCompKeyListByTplEntry(target, tpl2, false));

        DynamicObject flow = create("pds_flowconfig", "number", "F");
        DynamicObject node = flow.getDynamicObjectCollection("entrynode").addNew();
        node.set("template", tpl);
        node.getDynamicObjectCollection("subentrynode").addNew().set("subtemplate", template("T3", "src_memberclarify",
                "src_project_man"));
        save(flow);
        // Keys from node template T1 and sub-node template T3 merge without duplicates or the
        // empty key; the list is sorted because its order is not part of the assertion.
        List<String> keys = TemplateUtil.getAllCompKeysFromFlow(flow.getLong("id"));
        Collections.sort(keys);
        assertEquals(Arrays.asList("src_memberclarify", "src_project_man"), keys);

        // Default template: the pds_tplconfig_filter scheme's plug-in gets the node number.
        DynamicObject scheme = create("pds_extfilter", "number", "pds_tplconfig_filter", "status", "C", "enable", "1");
        DynamicObject plugin = scheme.getDynamicObjectCollection("entryentity").addNew();
        plugin.set("pluginname", NodeTemplate.class.getName());
        plugin.set("entryenable", true);
        save(scheme);
        IDataModel model = new BillView("src_project").getModel();
        model.setValue("name", "changed");
        // Setting T2 leaves getDataChanged false even though name was edited first; T9 matches no
        // template and keeps T2.
        TemplateUtil.setDefaultTemplate(model, "T2");
        assertEquals(tpl2.getPkValue(), ((DynamicObject) model.getValue("template")).getPkValue());
        assertFalse(model.getDataChanged());
        TemplateUtil.setDefaultTemplate(model, "T9");
        assertEquals(tpl2.getPkValue(), ((DynamicObject) model.getValue("template")).getPkValue());
        assertEquals("T3", TemplateUtil.getDefaultTemplate("T3").getString("number"));

        // Deletes the project along with its component records, so neither a src_project_man
        // record nor the project remains.
        PdsCommonUtils.deleteBillAndComp(project);
        assertFalse(QueryServiceHelper.exists("src_project_man", null));
        assertFalse(QueryServiceHelper.exists("src_project", new QFilter("id", "=", project.getPkValue()).toArray()));
    }

    @Test
    void componentRowsAreLoadedIntoTheFormEntry() {
        DynamicObject a = saved("src_purlistf7", "price", new BigDecimal("5"));
        saved("src_purlistf7", "price", new BigDecimal("3"));
        BillView view = new BillView("src_project");
        IDataModel model = view.getModel();
        model.createNewEntryRow("entryentity");

        // Both rows are loaded into entryentity in place of the single empty row: price 3 first,
        // then price 5 as row 1. Row 1 keeps a's pk, holds a's id in srcentryid, and marks
        // entryentity as updated.
        TemplateUtil.loadCompEntryData(view, "src_purlistf7", new QFilter("price", ">", 0), Collections.emptySet(),
                "entryentity", "price", false, true);
        assertEquals(2, model.getEntryRowCount("entryentity"));
        DynamicObject second = model.getEntryRowEntity("entryentity", 1);
        assertEquals(0, new BigDecimal("5").compareTo(second.getBigDecimal("price")));
        assertEquals(a.getPkValue(), second.getPkValue());
        assertEquals(a.getLong("id"), second.getLong("srcentryid"));
        assertEquals(true, view.getUpdatedKeys().contains("entryentity"));
    }
}
