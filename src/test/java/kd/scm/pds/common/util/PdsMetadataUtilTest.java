/*
 * Reads the pds_fieldmapper metadata and checks what it yields. Field maps are keyed by property,
 * with entry fields prefixed by their entry key and captions joined with a dot. Hidden fields
 * appear only when asked for, and reference fields can be expanded into their sub-properties. It
 * also checks the toolbar buttons per group, the operations, and the controls of a given type.
 */
package kd.scm.pds.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.scm.pds.common.testsupport.StandInTest;

class PdsMetadataUtilTest extends StandInTest {

    @Test
    void readsFieldsTypesButtonsAndOperationsOfALayout() {
        Map<String, String> visible = PdsMetadataUtil.getProMap("pds_fieldmapper");
        assertEquals("映射.源字段", visible.get("entryentity.sourcefield"));
        // Without the flag, hidden header and entry fields are left out. The true overload below
        // includes them.
        assertFalse(visible.containsKey("scene"));
        assertFalse(visible.containsKey("entryentity.entryenable"));
        Map<String, String> all = PdsMetadataUtil.getProMap("pds_fieldmapper", true);
        assertTrue(all.containsKey("scene"));
        assertTrue(all.containsKey("entryentity.entryenable"));

        // With the third argument true, a reference field is expanded, giving keys like
        // creator.name with a joined caption.
        Map<String, String> withRefs = PdsMetadataUtil.getAllProMap("pds_fieldmapper", false, true);
        assertEquals("创建人.姓名", withRefs.get("creator.name"));

        Map<String, Map<String, String>> buttons = PdsMetadataUtil.getButtonMap("pds_fieldmapper");
        // Button keys keep the layout order of the bar, which is why the key set is compared as a
        // list.
        assertEquals(Arrays.asList("bar_save", "bar_more", "bar_query"),
                Arrays.asList(buttons.get("businessop").keySet().toArray()));
        assertEquals("查询", buttons.get("businessquery").get("bar_query"));
        assertEquals("审核", PdsMetadataUtil.getOpreateMap("pds_fieldmapper").get("audit"));
        // Each control comes back as one "key|caption" string.
        assertEquals(Arrays.asList("entryentity|映射"),
                PdsMetadataUtil.getEntityKey_namesByControlType("pds_fieldmapper", "entryap"));
        assertEquals(Arrays.asList("attachmentpanel|附件"),
                PdsMetadataUtil.getEntityKey_namesByControlType("pds_fieldmapper", "attachmentpanelap"));
    }

    @Test
    void typeMapFollowsTheHiddenFlagIntoEntries() {
        // The type map keys entry fields without the entry prefix (entryenable), unlike getProMap,
        // and also obeys the hidden flag.
        Map<String, String> types = PdsMetadataUtil.getProTypeMap("pds_fieldmapper", true);
        assertTrue(types.containsKey("scene"));
        assertTrue(types.containsKey("entryenable"), types.toString());
        assertFalse(PdsMetadataUtil.getProTypeMap("pds_fieldmapper", false).containsKey("entryenable"));
    }
}
