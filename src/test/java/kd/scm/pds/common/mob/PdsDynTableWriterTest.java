/*
 * Runs a type "3" data source all the way into a dynamic mobile table.
 * PdsDataSourceExecutor.execute fetches the source bill matching the main bill's project, the
 * factory picks a writer from the result's entry type, and the writer is driven in its required
 * order: beforeWrite, writeRows, afterWrite. The test then checks three things: the columns built
 * from field_json, the display rows cached per view and key in PdsMobCustomTableCache, and that
 * packageData serves those cached values. A final write with no rows must clear the cache.
 */
package kd.scm.pds.common.mob;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.mcontrol.mobtable.MobTable;
import kd.bos.form.mcontrol.mobtable.events.MobTableHandleResult;
import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;
import kd.bos.mvc.form.FormView;
import kd.scm.pds.common.datasource.PdsDataSourceExecutor;
import kd.scm.pds.common.datasource.PdsDataSourceExecutorTest;
import kd.scm.pds.common.datasource.PdsDataSourceResult;
import kd.scm.pds.common.testsupport.StandInTest;

class PdsDynTableWriterTest extends StandInTest {

    @Test
    void dynTableWriterAddsColumnsCachesDisplayRowsAndPacksThem() {
        DynamicObject src = PdsDataSourceExecutorTest.entity("test_srcbill");
        // The supplier is saved as base data, so its column should show the name rather than the
        // number or id.
        DynamicObject sup = saved("bd_supplier", "number", "S1", "name", "Acme");
        DynamicObject bill = PdsDataSourceExecutorTest.srcBill(7, "1234.5");
        bill.set("supplier", sup);
        bill.set("grade", "2");
        // The currency carries amtprecision 3, which sets how many decimals the amount column gets
        // ("1234.5" becomes "1234.500").
        bill.set("currency", saved("bd_currency", "number", "CNY", "amtprecision", 3));
        save(bill);
        // In each field_json entry, targetfield is the column key, sourcefield the source property
        // and colname the column caption. Only the amount column carries srcfieldtype "3".
        PdsDataSourceExecutorTest.config("3", new Object[] {"targettype", "1", "targetkey", "dyntab",
                "srcbizobject", src, "sourcekey", "project", "mainkey", "project",
                "field_json", "[{\"targetfield\":\"sup\",\"sourcefield\":\"supplier\",\"colname\":\"供应商\"},"
                        + "{\"targetfield\":\"amt\",\"sourcefield\":\"amount\",\"colname\":\"金额\",\"srcfieldtype\":\"3\"},"
                        + "{\"targetfield\":\"grade\",\"sourcefield\":\"grade\",\"colname\":\"等级\"}]"});
        FormView view = new FormView("test_mobbill");
        // Because sourcekey and mainkey are both "project", the main bill with project 7 picks up
        // the source bill saved for project 7.
        PdsDataSourceResult result = PdsDataSourceExecutor.execute("test_mainbill",
                create("test_mainbill", "project", 7L), view);
        IMobEntryWriter writer = MobEntryWriterFactory.resolve(result.getEntryType());
        Set<String> keys = Set.of("dyntab");

        // The three calls are made in this order: beforeWrite, then writeRows, then afterWrite.
        writer.beforeWrite(view, keys, result);
        writer.writeRows(view, "dyntab", result.getEntryDataMap().get("dyntab"), result.getFieldMaps("dyntab"), result);
        writer.afterWrite(view, keys, result);

        MobTable table = (MobTable) view.getControl("dyntab");
        List<String> cols = new ArrayList<>();
        // createColumns must return the field_json columns in their listed order, each with its
        // colname as caption.
        for (MobTableColumn c : table.createColumns()) {
            cols.add(c.getKey() + ":" + c.getName());
        }
        assertEquals(List.of("sup:供应商", "amt:金额", "grade:等级"), cols);
        assertTrue(PdsMobCustomTableCache.hasRows(view, "dyntab"));
        MobTableHandleResult packed = table.packageData();
        assertEquals(1, packed.getRowCount());
        Map<String, Object> row = PdsMobCustomTableCache.loadRows(view, "dyntab").get(0);
        assertEquals("Acme", packed.getMobTableRowDataList().get(0).getValue("sup"));
        // The stored grade code "2" is cached as its display text, not as the raw code.
        assertEquals("良", row.get("grade"));
        // The packed amount equals the cached string, so packageData reuses the formatted cache
        // values.
        assertEquals(row.get("amt"), packed.getMobTableRowDataList().get(0).getValue("amt"));
        assertEquals("1234.500", row.get("amt"));

        // Writing an empty row list removes the view's cached rows, so stale rows are not packed
        // later.
        PdsMobCustomTableWriteSupport.writeRows(view, "dyntab", List.of(), Map.of("sup", "supplier"));
        assertFalse(PdsMobCustomTableCache.hasRows(view, "dyntab"));
    }
}
