/*
 * Tests the ways PdsSpreadCacheManager carries spread state between requests. The first is a keyed
 * parameter store that peekParams reads in place and takeParams consumes once. The second is
 * recovery seeds written into the next window's custom params, from which the config id, preview
 * flag and data source context are rebuilt. The third is persisting a plugin context to the view's
 * page cache and restoring it later. Both tests use data(), which saves a bill with one of its two
 * entry rows in status "C" and loads a config showing that status. This way, recovered rows show
 * whether the status filter was applied.
 */
package kd.scm.pds.common.spread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.extplugin.ExtPluginContext;

class PdsSpreadCacheManagerTest extends SpreadFixture {

    /**
     * Saved bill; its pk feeds the seeds, the id filter and the parent bill view.
     */
    private DynamicObject stored;
    private PdsSpreadFullConfig full;

    /** A stored bill with one confirmed entry row of two, and a config that shows the entry status. */
    private void data() {
        goods();
        config("CFG", "2", of(fm("1", "entryentity.material", "物料", "8"),
                fm("1", "entryentity.entrystatus", "状态", "0"), fm("3", "entryentity.qty", "数量", "3")), of());
        // Entry rows m1 with qty 1 and m2 with qty 2; no supplier is set because the config has no
        // supplier mapping.
        DynamicObject bill = bill(null, new Object[] {m1, null, 1, 1}, new Object[] {m2, null, 2, 2});
        bill.getDynamicObjectCollection("entryentity").get(1).set("entrystatus", "C");
        stored = save(bill);
        full = PdsSpreadMatrixConfigLoader.load("CFG");
    }

    /**
     * Opens the stored bill by pk, used as the parent bill view for seeds and as the parent page.
     */
    private BillView billView() {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("test_spreadbill");
        p.setPkId(stored.getPkValue());
        return new BillView(p);
    }

    @Test
    void handsParametersAndRecoverySeedsToTheNextWindow() {
        data();
        Map<String, Object> runtime = new HashMap<>();
        runtime.put("openMode", "withData");
        runtime.put("previewMode", Boolean.TRUE);
        // The second id has no stored bill; it is only checked inside the recovered id filter.
        runtime.put("pkIds", new Object[] {stored.getPkValue(), 7L});
        String key = PdsSpreadCacheManager.cacheParams(runtime);
        assertSame(runtime, PdsSpreadCacheManager.peekParams(key));
        // takeParams returns the same map and removes it, so a second take of the key gives null.
        assertSame(runtime, PdsSpreadCacheManager.takeParams(key));
        assertNull(PdsSpreadCacheManager.takeParams(key));

        FormShowParameter next = new FormShowParameter();
        next.setCustomParams(new HashMap<>());
        // Seeds are written from the runtime map, the loaded config and the bill view together.
        PdsSpreadCacheManager.writeRecoverySeeds(next.getCustomParams(), runtime, full, billView());

        assertEquals(full.getConfigId(), PdsSpreadCacheManager.getSeedConfigId(next));
        assertTrue(PdsSpreadCacheManager.isSeedPreview(next));
        PdsSpreadCacheManager.DataSourceContext ds = PdsSpreadCacheManager.restoreDataSourceContextFromParam(next);
        assertEquals("withData", ds.getOpenMode());
        // The parent entity key comes from the bill view's form id, not from the runtime map.
        assertEquals("test_spreadbill", ds.getParentEntityKey());
        // a window without parent page gets the bill's confirmed rows from the store
        List<DynamicObject> rows = ds.recoverSourceObjs(new FormView("pds_spreadreport"), full);
        assertEquals(1, rows.size());
        assertEquals("螺栓", rows.get(0).getString("material.name"));
        // The first filter holds both pk values in order, and the second is on the entry status
        // field.
        QFilter[] filters = ds.recoverQFilters(full);
        assertEquals(new QFilter("id", "in", new Object[] {stored.getPkValue(), 7L}).toString(), filters[0].toString());
        assertEquals("entryentity.entrystatus", filters[1].getProperty());
    }

    @Test
    void keepsSpreadStateInThePageCacheAcrossCallbacks() {
        data();
        FormShowParameter sp = new FormShowParameter();
        sp.setFormId("pds_spreadreport");
        // Pointing the page at the bill view's page id is what lets view.getParentView() resolve.
        sp.setParentPageId(billView().getPageId());
        FormView view = new FormView(sp);
        ExtPluginContext ctx = PdsSpreadHelper.createSpreadContext(view, full, SPREAD);
        PdsSpreadHelper.setEntryEntityKey(ctx, "entryentity");
        PdsSpreadCellMapping mapping = new PdsSpreadCellMapping();
        // The mapping ties sheet cell (2, 3) to the qty field alias, so findByCoord must return it
        // after the restore.
        mapping.addEditable(new PdsSpreadCellMapping.CellRef(2, 3, 1, "r", "g", null, "entryentity_qty", "2"));
        PdsSpreadHelper.setCellMapping(ctx, mapping);
        // Edited cells are keyed "row|col", here "2|3" with the value "5".
        PdsSpreadHelper.getEditedCells(ctx).put("2|3", "5");

        PdsSpreadCacheManager.persistToPageCache(view, ctx);
        // The entry filter is switched on after persisting and before restoring.
        PdsSpreadCacheManager.setEntryFilter(view, true);
        ExtPluginContext restored = PdsSpreadCacheManager.restoreFromPageCache(view, SPREAD);

        assertEquals(full.getConfigId(), PdsSpreadHelper.getFullConfig(restored).getConfigId());
        assertEquals("entryentity_qty", PdsSpreadHelper.getCellMapping(restored).findByCoord(2, 3).getFieldAlias());
        assertEquals(Map.of("2|3", "5"), PdsSpreadHelper.getEditedCells(restored));
        assertSame(view.getParentView(), PdsSpreadHelper.getParentView(restored));
        // the parent's confirmed rows only, mapped again to sheet rows
        List<Map<String, Object>> dataList = PdsSpreadHelper.getDataList(restored);
        assertEquals(1, dataList.size());
        assertEquals("螺栓", dataList.get(0).get("entryentity_material"));
        // A view with nothing persisted restores to null rather than to an empty context.
        assertNull(PdsSpreadCacheManager.restoreFromPageCache(new FormView("pds_spreadreport"), SPREAD));
    }
}
