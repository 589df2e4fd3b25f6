/*
 * Tests ComponentUtils on component data and views. The first test checks that a component record
 * keyed by parent id and component key is created once and found again, and that the
 * "isLoadCompDataByThread" switch is read from "pur_updateparamconfig". The second builds a
 * project view with template entry rows and two child views, each registered in the parent's page
 * cache under its form id. It then checks sibling lookups through that cache, value pushes between
 * components and the list of template keys.
 */
package kd.scm.pds.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;
import kd.scm.pds.common.testsupport.StandInTest;

/** Component (sub-form) data and views (ComponentUtils). */
class ComponentUtilsTest extends StandInTest {

    /**
     * The child's show parameter names the parent page, and the parent's page cache maps formId to
     * the child's page id; the sibling lookups below depend on both links.
     */
    private static FormView child(FormView parent, String formId) {
        FormShowParameter show = new FormShowParameter();
        show.setFormId(formId);
        show.setParentPageId(parent.getPageId());
        FormView view = new FormView(show);
        parent.getPageCache().put(formId, view.getPageId());
        return view;
    }

    @Test
    void componentDataIsCreatedOnceAndFoundAgain() {
        DynamicObject comp = ComponentUtils.getOrCreateCompData("src_project", 42L, "src_materialend");
        // The parent id is passed as the long 42L but stored as the string "42", and a lookup by
        // "42" finds the same record.
        assertEquals("42", comp.getString("parentid"));
        assertEquals(comp.getPkValue(), ComponentUtils.getOrCreateCompData("src_project", 42L, "src_materialend").getPkValue());
        assertEquals(comp.getPkValue(), ComponentUtils.getCompDataFromDB("42", "src_materialend").getPkValue());
        // The same parent id under parent form "src_decision" finds nothing, because the data was
        // created under "src_project".
        assertNull(ComponentUtils.getCompDataFromDB(42L, "src_decision", "src_materialend"));
        assertFalse(ComponentUtils.isLoadCompDataByThread());
        // With no config row the switch reads false; saving "paramvalue" "Y" turns it on.
        saved("pur_updateparamconfig", "paramkey", "isLoadCompDataByThread", "paramvalue", "Y");
        assertTrue(ComponentUtils.isLoadCompDataByThread());
    }

    @Test
    void siblingComponentViewsAreReachedThroughTheParentPageCache() {
        DynamicObject tpl = saved("pds_tplconfig");
        // Each "bos_formmeta" row links an inherit path to an entity object, here "src_project"
        // and "src_purlist_stand".
        saved("bos_formmeta", "inheritpath", "0EUR91=DUTRC", "basedatafield", saved("bos_entityobject", "id", "src_project",
                "number", "src_project"));
        saved("bos_formmeta", "inheritpath", "0F92UW2TEN+6", "basedatafield", saved("bos_entityobject", "id",
                "src_purlist_stand", "number", "src_purlist_stand"));
        FormView parent = new FormView("src_project");
        parent.getModel().setValue("template", tpl);
        // "src_purlist_stand" appears twice, yet getAllCompKeyListByTplEntry is expected to return
        // it once, in first-seen order.
        for (String key : new String[] {"src_purlist_stand", "src_materialend", "src_purlist_stand"}) {
            int row = parent.getModel().createNewEntryRow("tplentry");
            parent.getModel().setValue("tmp_template", tpl, row);
            parent.getModel().setValue("tmp_bizobject", key, row);
        }
        FormView purlist = child(parent, "src_purlist_stand");
        FormView end = child(parent, "src_materialend");

        assertSame(purlist, ComponentUtils.getCompViewByCompView(end, "src_purlist_stand"));
        assertSame(purlist.getModel().getDataEntity(), ComponentUtils.getCompDataByCompView(end, "src_purlist_stand"));
        assertNull(ComponentUtils.getCompViewByCompView(end, "src_decision"));
        assertEquals(List.of(purlist), ComponentUtils.getPurlistViews(parent));
        // Called on a component view rather than the parent, it returns just that view.
        assertEquals(List.of(end), ComponentUtils.getPurlistViews(end));
        assertEquals(List.of("src_purlist_stand", "src_materialend"), ComponentUtils.getAllCompKeyListByTplEntry(
                parent.getModel().getDataEntity()));

        // Setting "sumqty" through end writes 3 into purlist's model and records one action sent
        // to purlist's page.
        ComponentUtils.setCurrCompValue2OtherComp(end, "src_purlist_stand", "sumqty", 3);
        assertEquals(3, ((Number) purlist.getModel().getValue("sumqty")).intValue());
        assertEquals(List.of(purlist.getPageId()), end.getSentActionPageIds());

        FormShowParameter show = new FormShowParameter();
        show.setFormId("bos_list");
        IFormView list = new FormView(show);
        list.getPageCache().put("src_purlist_stand", purlist.getPageId());
        // This list view has no parent page id, so the lookup returns null even though its own
        // cache maps the key.
        assertNull(ComponentUtils.getCompViewByParentView(list, "src_purlist_stand"));
    }
}
