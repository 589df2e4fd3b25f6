/*
 * Tests `FilterGridUtils` on a `pds_extfilter` form view: binding the filter grid to the entity
 * chosen in `basedata`, storing the grid condition in `condition_tag` and reading it back, and
 * falling back to the older `condition` field. It also covers `ExtFilterUtils` property-type
 * lookup and hiding form fields according to a scheme's rows.
 */
package kd.scm.pds.common.extfilter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.FilterGrid;
import kd.bos.mvc.form.FormView;
import kd.scm.pds.common.testsupport.StandInTest;

class FilterGridUtilsTest extends StandInTest {

    @Test
    void schemeEditorBindsGridAndStoresCondition() {
        FormView view = new FormView("pds_extfilter");
        view.getModel().setValue("basedata", SchemeFilterUtilsTest.entityObject("pds_validatorconfig"));
        // Reads the number of the `basedata` entity and binds the grid `filtergridap` to that
        // entity.
        FilterGridUtils.setEntityNumber(view);
        FilterGrid grid = view.getControl("filtergridap");
        assertEquals("pds_validatorconfig", grid.getEntityNumber());

        // The JSON condition (operation = "submit") is parsed with fastjson and put into the grid,
        // so `saveCondition` has a value to write.
        grid.SetValue(com.alibaba.fastjson.JSON.parseObject(SchemeFilterUtilsTest.CONDITION, FilterCondition.class));
        FilterGridUtils.saveCondition(view);
        FilterCondition loaded = FilterGridUtils.loadCondition(view);
        assertEquals("operation", loaded.getFilterRow().get(0).getFieldName());
        assertEquals(List.of("submit"), loaded.getFilterRow().get(0).getValue());

        // Rebinding to another entity drops the grid condition: "" is saved, the older "condition" is used.
        view.getModel().setValue("basedata", SchemeFilterUtilsTest.entityObject("src_project"));
        FilterGridUtils.setEntityNumber(view);
        // The literal text "null" in `condition` gives a null condition on load.
        view.getModel().setValue("condition", "null");
        FilterGridUtils.saveCondition(view);
        assertEquals("", view.getModel().getValue("condition_tag"));
        assertNull(FilterGridUtils.loadCondition(view));
        view.getModel().setValue("condition", SchemeFilterUtilsTest.CONDITION);
        // Copies the JSON from `condition` into the grid's state.
        FilterGridUtils.setCondition(view);
        assertNotNull(grid.getFilterGridState().getFilterCondition());
    }

    @Test
    void fieldTypesAndSchemeFieldVisibility() {
        FormView view = new FormView("pds_extfilter");
        view.getModel().createNewEntryRow("entryentity_field");
        // Writes the type of `remark`, "TextEdit", into row 0 and caches the entity's property
        // types in the page cache under the entity number plus "_protype".
        ExtFilterUtils.setPropertyType(view, "pds_validatorconfig", "remark", "queryfieldtype", 0);
        assertEquals("TextEdit", view.getModel().getValue("queryfieldtype", 0));
        assertNotNull(view.getPageCache().get("pds_validatorconfig_protype"));
        // An empty field name clears the row's `queryfieldname`.
        ExtFilterUtils.setPropertyType(view, "pds_validatorconfig", "", "queryfieldtype", 0);
        assertNull(view.getModel().getValue("queryfieldname", 0));

        DynamicObject scheme = create("pds_extfilter", "number", "S");
        // Only enabled plugin rows hide their comma-wrapped `displayfields`: `supplier` is hidden
        // and `org` stays visible. The field-match value field `sourcetype` is hidden as well.
        DynamicObject on = scheme.getDynamicObjectCollection("entryentity").addNew();
        on.set("entryenable", true);
        on.set("displayfields", ",supplier,");
        DynamicObject off = scheme.getDynamicObjectCollection("entryentity").addNew();
        off.set("displayfields", ",org,");
        scheme.getDynamicObjectCollection("entryentity_field").addNew().set("valuefield", "sourcetype");
        long id = save(scheme).getLong("id");
        ExtFilterUtils.setProperiesVisibleByScheme(id, "pds_extfilter", view, false);
        assertFalse(view.isVisible("supplier"));
        assertFalse(view.isVisible("sourcetype"));
        assertTrue(view.isVisible("org"));
    }
}
