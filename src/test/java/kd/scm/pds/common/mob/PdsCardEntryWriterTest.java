/*
 * Checks the two plain entry writers that MobEntryWriterFactory returns for entry types "1" and
 * "2". Type "1" turns every entry row of every source bill into one card row. Type "2" writes rows
 * into a mobile table entry whose field keys end in "_item", then afterWrite hands those rows to
 * the MobTable control. Each test builds a FormView, writes through the writer, reads the entry
 * back as "number/qty" text and checks that the model is not marked as changed.
 */
package kd.scm.pds.common.mob;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.mcontrol.mobtable.MobTable;
import kd.bos.form.mcontrol.mobtable.events.MobTableHandleResult;
import kd.bos.mvc.form.FormView;
import kd.scm.pds.common.datasource.PdsDataSourceExecutorTest;
import kd.scm.pds.common.testsupport.StandInTest;

class PdsCardEntryWriterTest extends StandInTest {

    /**
     * Reads the "items" entry back as "materialnumber/qty" strings. stripTrailingZeros makes a
     * stored 1.00 compare equal to "1" whatever scale the writer used.
     */
    static List<String> items(FormView view) {
        List<String> out = new ArrayList<>();
        for (DynamicObject row : view.getModel().getEntryEntity("items")) {
            out.add(row.getString("material.number") + "/" + row.getBigDecimal("qty").stripTrailingZeros());
        }
        return out;
    }

    @Test
    void cardWriterExpandsSourceEntriesAndWritesOneCardPerRow() {
        // Two source bills for project 7, one with material M1 and one with M2 and M3, so a writer
        // that copied only headers or only the first entry row would return fewer than three rows.
        List<DynamicObject> bills = List.of(PdsDataSourceExecutorTest.srcBill(7, "1", "M1"),
                PdsDataSourceExecutorTest.srcBill(7, "2", "M2", "M3"));
        FormView view = new FormView("test_mainbill");

        // The "billentry." prefix in the source paths makes the writer walk that entry collection;
        // the expected M1, M2, M3 order shows that bill order and then entry order are kept.
        MobEntryWriterFactory.resolve("1").writeRows(view, "items", bills,
                Map.of("material", "billentry.material", "qty", "billentry.qty"), null);

        assertEquals(List.of("M1/1", "M2/1", "M3/1"), items(view));
        // Filling the form must leave the data-changed flag false.
        assertFalse(view.getModel().getDataChanged());
    }

    @Test
    void mobTableWriterWritesSuffixedFieldsAndHandsTheRowsToTheTable() {
        List<DynamicObject> rows = new ArrayList<>(
                PdsDataSourceExecutorTest.srcBill(7, "2", "M2", "M3").getDynamicObjectCollection("billentry"));
        FormView view = new FormView("test_mobbill");
        IMobEntryWriter writer = MobEntryWriterFactory.resolve("2");

        // The map names only qty_item, yet material_item is expected to be filled as well.
        writer.writeRows(view, "entry_item", rows, Map.of("qty_item", "qty"), null);
        writer.afterWrite(view, Set.of("entry_item"), null);

        List<String> written = new ArrayList<>();
        for (DynamicObject row : view.getModel().getEntryEntity("entry_item")) {
            written.add(row.getString("material_item.number") + "/" + row.getBigDecimal("qty_item").stripTrailingZeros());
        }
        assertEquals(List.of("M2/1", "M3/1"), written);
        assertFalse(view.getModel().getDataChanged());
        // packageData turns the entry into table rows; get(1) is the second row (M3), and
        // getValue(1) is the column at position 1, expected to hold qty 1.
        MobTableHandleResult packed = ((MobTable) view.getControl("entry_item")).packageData();
        assertEquals(2, packed.getRowCount());
        assertEquals(new BigDecimal("1"), ((BigDecimal) packed.getMobTableRowDataList().get(1).getValue(1)).stripTrailingZeros());
    }
}
