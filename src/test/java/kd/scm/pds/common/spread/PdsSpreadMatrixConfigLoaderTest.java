/*
 * Tests how PdsSpreadMatrixConfigLoader reads configs saved for test_spreadbill. It checks the id
 * lists by entity, that a disabled config loads as null, and lookups by id, number and entity. It
 * also checks that the full config carries entity keys, field mappings with unique keys, totals,
 * and a display config built from dimlevel and bindlevel. Three configs are saved: A with two
 * column levels, B with reporttype changed to "2", and C with enable set to "0".
 */
package kd.scm.pds.common.spread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

class PdsSpreadMatrixConfigLoaderTest extends SpreadFixture {

    @Test
    void loadsEnabledConfigsOfTheBillWithMappingsAndTotals() {
        DynamicObject spread = config("A", "3", of(
                fm("1", "entryentity.material", "物料", "8", "uniquekey", "entryentity.material.number"),
                fm("2", "entryentity.supplier", "供应商", "8", "dimlevel", 1),
                fm("2", "entryentity.remark", "轮次", "0", "dimlevel", 2),
                fm("3", "entryentity.level", "等级", "9", "bindlevel", 1, "fixedvalues", "A:优,B:良")),
                of(new Object[] {"totaltype", "2", "totalname", "合计"}, new Object[] {"totaltype", "3", "groupby", "x"}));
        DynamicObject grid = config("B", "1", of(fm("1", "entryentity.qty", "数量", "3")), of());
        grid.set("reporttype", "2");
        save(grid);
        DynamicObject off = config("C", "1", of(fm("1", "entryentity.qty", "数量", "3")), of());
        off.set("enable", "0");
        save(off);

        // C is disabled, so only A and B are listed, in save order; B's reporttype keeps it out of
        // the spread-only list.
        assertEquals(List.of(spread.getLong("id"), grid.getLong("id")), PdsSpreadMatrixConfigLoader.loadAllIdsByEntity("test_spreadbill", null));
        assertEquals(List.of(spread.getLong("id")), PdsSpreadMatrixConfigLoader.loadSpreadOnlyIdsByEntity("test_spreadbill", null));
        assertNull(PdsSpreadMatrixConfigLoader.load("C"));

        PdsSpreadFullConfig full = PdsSpreadMatrixConfigLoader.loadById(String.valueOf(spread.getPkValue()));
        assertEquals("A", full.getConfigNumber());
        assertEquals("test_spreadbill", full.getEntityKey());
        assertEquals("entryentity", full.getEntryEntityKey());
        // The unique key path has its dots turned into underscores, like the field aliases.
        assertEquals("entryentity_material_number", full.getFieldMappings().get(0).getUniqueKey());
        assertEquals("3", full.getTotalConfigs().get(1).getTotalType());
        PdsSpreadMatrixConfig display = full.getDisplayConfig();
        // The dimlevel 1 field becomes the column group and the dimlevel 2 field the column
        // detail; having both is what makes A three-level.
        assertEquals("entryentity_supplier", display.getColGroup().getFieldKey());
        assertEquals("entryentity_remark", display.getColDetail().getFieldKey());
        assertEquals(List.of("优", "良"), display.getExtraCols().get(0).getComboItems());
        assertTrue(display.isThreeLevel());
        // B maps only qty with no column levels, so it is not three-level.
        assertFalse(PdsSpreadMatrixConfigLoader.loadByNumber("B").isThreeLevel());
        assertEquals("test_spreadbill", PdsSpreadMatrixConfigLoader.loadByEntity("test_spreadbill", null).getEntityKey());
    }
}
