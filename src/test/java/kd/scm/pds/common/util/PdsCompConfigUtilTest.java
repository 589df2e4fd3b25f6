/*
 * Checks how PdsCompConfigUtil chooses the pds_compconfig template for a bill and a component. A
 * template for the bill's source type is preferred over one that has no source type. The chosen
 * template's rows then give the editable, visible and required fields. A second test covers which
 * values count as empty.
 */
package kd.scm.pds.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pds.common.testsupport.StandInTest;

class PdsCompConfigUtilTest extends StandInTest {

    /**
     * Saves a template for the component's node with one entry row for fieldId, always visible and
     * required and editable as given. A null sourceType yields the template used for any source
     * type without its own template.
     */
    private static DynamicObject config(DynamicObject comp, DynamicObject sourceType, String fieldId,
            boolean editable, String displayName) {
        DynamicObject obj = create("pds_compconfig", "component", comp, "biznode", comp.get("biznode"),
                "sourcetype", sourceType);
        DynamicObject row = obj.getDynamicObjectCollection("entryentity").addNew();
        row.set("fieldid", fieldId);
        row.set("fieldname", fieldId);
        row.set("displayname", displayName);
        row.set("isvisible", true);
        row.set("iseditable", editable);
        row.set("ismustinput", true);
        return save(obj);
    }

    @Test
    void bestMatchingTemplateGivesVisibleEditableAndRequiredFields() {
        DynamicObject billEntity = create("bos_entityobject", "number", "src_project");
        // The id is set to the entity number src_project rather than left generated.
        billEntity.set("id", "src_project");
        save(billEntity);
        DynamicObject compEntity = saved("bos_entityobject", "number", "src_invitesupplier_chg");
        DynamicObject node = saved("pds_biznode", "number", "N1", "bizobject", billEntity);
        DynamicObject comp = saved("pds_compreg", "biznode", node, "bizobject", compEntity);
        DynamicObject st1 = saved("pds_sourcetype", "number", "ST1");
        DynamicObject st2 = saved("pds_sourcetype", "number", "ST2");
        DynamicObject wildcard = config(comp, null, "entrysupplier.linkman", false, "");
        DynamicObject specific = config(comp, st1, "entrysupplier.phone", true, "Tel");

        DynamicObject bill = saved("src_project", "sourcetype", st1);
        // A bill of type ST1 gets the ST1 template, while ST2 has no template of its own and falls
        // back to the template without a source type.
        assertEquals(specific.getPkValue(),
                PdsCompConfigUtil.getCompConfig(bill, "src_invitesupplier_chg").getPkValue());
        assertEquals(wildcard.getPkValue(), PdsCompConfigUtil.getCompConfig(
                saved("src_project", "sourcetype", st2), "src_invitesupplier_chg").getPkValue());

        // Field ids are stored as entry.field, and the result lists only the field part for the
        // requested entry.
        assertEquals(Arrays.asList("phone"),
                PdsCompConfigUtil.getEditablePros(bill, "src_invitesupplier_chg", "entrysupplier"));
        assertEquals(Arrays.asList("linkman"), PdsCompConfigUtil.getVisiblePros(
                saved("src_project", "sourcetype", st2), "src_invitesupplier_chg", "entrysupplier"));
        Map<String, String> required = PdsCompConfigUtil.getMustInputValByCompConfig(specific.getPkValue());
        // Required fields map entry.field to the entry plus the display name, here
        // entrysupplier.Tel.
        assertEquals("entrysupplier.Tel", required.get("entrysupplier.phone"));
    }

    @Test
    void emptinessTestPerValueType() {
        // A zero long, a zero decimal with scale and a blank string all count as empty, while a
        // nonzero int does not.
        assertFalse(PdsCompConfigUtil.isValidate(0L, "f"));
        assertFalse(PdsCompConfigUtil.isValidate(new BigDecimal("0.00"), "f"));
        assertFalse(PdsCompConfigUtil.isValidate(" ", "f"));
        assertTrue(PdsCompConfigUtil.isValidate(5, "f"));
    }
}
