/*
 * Checks how PdsFieldValueReader reads an entry field by data-type code and optional display
 * property. It also covers how PdsDisplayPropRegistry extends a base-data path with its display
 * property, and how PdsBasedataResolver names records and finds their entity. Finally it checks
 * how PdsDisplayValueConverter renders booleans, combos and dates.
 */
package kd.scm.pds.common.dataresolve;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pds.common.testsupport.StandInTest;

class PdsFieldValueReaderTest extends StandInTest {

    @Test
    void readsValuesByDataType() {
        DynamicObject sup = saved("bd_supplier", "number", "S1", "name", "甲公司");
        DynamicObject bill = create("test_spreadbill");
        DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
        row.set("supplier", sup);
        row.set("qty", new BigDecimal("7.9"));
        row.set("agreed", true);
        row.set("remark", "ByItem");

        // Code 2 truncates 7.9 to 7 instead of rounding to 8; code 3 turns an unset price into
        // zero.
        assertEquals(new BigDecimal("7"), PdsFieldValueReader.readValue(row, "qty", "2", null));
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) PdsFieldValueReader.readValue(row, "price", "3", null)));
        // The same boolean reads as true under code 7 and as the string 1 under code 9; code 0
        // gives null even though remark is set.
        assertEquals(true, PdsFieldValueReader.readValue(row, "agreed", "7", null));
        assertEquals("1", PdsFieldValueReader.readValue(row, "agreed", "9", null));
        assertEquals(null, PdsFieldValueReader.readValue(row, "remark", "0", null));
        // Base data shows its name by default and the named property when one is given.
        assertEquals("甲公司", PdsFieldValueReader.readValue(row, "supplier", "8", null));
        assertEquals("S1", PdsFieldValueReader.readValue(row, "supplier", "8", "number"));
        // Only base-data paths gain a suffix, and it depends on the referenced entity: name for
        // the supplier, bidname for the project.
        assertEquals("entryentity.supplier.name", PdsDisplayPropRegistry.resolveDisplayPath("entryentity.supplier", "8", null));
        assertEquals("bidpackage.project.bidname", PdsDisplayPropRegistry.resolveDisplayPath("bidpackage.project", "8", null));
        assertEquals("entryentity.qty", PdsDisplayPropRegistry.resolveDisplayPath("entryentity.qty", "3", null));
        // a base-data record named by the no-package placeholder shows its number
        assertEquals("S2", PdsBasedataResolver.extractName(saved("bd_supplier", "number", "S2", "name", "ByItem")));
        assertEquals("bd_supplier", PdsBasedataResolver.resolveBaseEntityId(row, "supplier"));
    }

    @Test
    void convertsDisplayValues() {
        assertEquals("是", PdsDisplayValueConverter.toBooleanDisplay(true));
        assertEquals("否", PdsDisplayValueConverter.toBooleanDisplay("0"));
        assertEquals("良", PdsDisplayValueConverter.toComboDisplay("B", List.of("优", "良"), List.of("A", "B")));
        assertEquals("优", PdsDisplayValueConverter.toComboDisplay("A", Map.of("A", "优")));
        // GregorianCalendar months count from zero, so month 2 is March and prints as 03.
        assertEquals("2024-03-05", PdsDisplayValueConverter.formatDate(new java.util.GregorianCalendar(2024, 2, 5).getTime()));
    }
}
