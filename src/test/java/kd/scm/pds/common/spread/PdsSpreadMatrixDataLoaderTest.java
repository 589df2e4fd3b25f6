/*
 * Checks that PdsSpreadMatrixDataLoader turns the config's field mappings into one flat row per
 * matching bill entry, applying the given filter and sort, and that it reports an unknown entity
 * or an unknown field as IllegalStateException.
 */
package kd.scm.pds.common.spread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

class PdsSpreadMatrixDataLoaderTest extends SpreadFixture {

    @Test
    void queriesOneSheetRowPerBillInTheGivenOrder() {
        DynamicObject s1 = saved("bd_supplier", "number", "S1", "name", "甲公司");
        DynamicObject m1 = saved("bd_material", "number", "M1", "name", "钢板");
        config("Q", "1", of(fm("2", "entryentity.supplier", "供应商", "8", "dimlevel", 1),
                fm("3", "entryentity.qty", "数量", "3")), of());
        PdsSpreadFullConfig full = PdsSpreadMatrixConfigLoader.load("Q");
        bill(null, new Object[] {m1, s1, 1, 10});
        DynamicObject second = bill(null, new Object[] {m1, s1, 2, 20});
        // The third entry has no supplier, so the supplier filter drops it and only two rows are
        // expected.
        bill(null, new Object[] {m1, null, 3, 30});

        // Row keys are the field names with the dot replaced by an underscore; a base-data field
        // yields its name under the alias and its primary key, as a string, under alias_id; with
        // "id desc" the later-saved second bill comes first.
        List<Map<String, Object>> rows = PdsSpreadMatrixDataLoader.queryData("test_spreadbill", full.getFieldMappings(),
                new QFilter("entryentity.supplier", "=", s1.getPkValue()).toArray(), "id desc");

        assertEquals(2, rows.size());
        assertEquals(second.getDynamicObjectCollection("entryentity").get(0).get("qty"), rows.get(0).get("entryentity_qty"));
        assertEquals("甲公司", rows.get(0).get("entryentity_supplier"));
        assertEquals(s1.getPkValue().toString(), rows.get(0).get("entryentity_supplier_id"));
        assertThrows(IllegalStateException.class, () -> PdsSpreadMatrixDataLoader.queryData("test_nosuchentity",
                full.getFieldMappings(), null));
        // Index 1 is the qty mapping, and the test changes the loaded config in place: pointing it
        // at a field the entity lacks makes the query fail, and the message names the entity.
        full.getFieldMappings().get(1).setFieldName("entryentity.nosuchfield");
        assertTrue(assertThrows(IllegalStateException.class, () -> PdsSpreadMatrixDataLoader.queryData("test_spreadbill",
                full.getFieldMappings(), null)).getMessage().startsWith("OQL query failed: entity=test_spreadbill"));
    }
}
