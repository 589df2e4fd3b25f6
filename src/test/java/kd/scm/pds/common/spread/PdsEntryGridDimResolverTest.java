/*
 * Checks the entrygrid_dim_resolve step run through PdsEntryGridDimResolver. When source rows are
 * given, it is expected to fill a spread context's column dimension values and column detail
 * values from them. Otherwise it fills them from a query under the context's filters and caches
 * the queried rows in the context. resolve builds a fresh context for config EG on a
 * test_entrygrid view on each call.
 */
package kd.scm.pds.common.spread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;

class PdsEntryGridDimResolverTest extends SpreadFixture {

    private static ExtPluginContext resolve(List<DynamicObject> sources, QFilter filter) {
        ExtPluginContext ctx = PdsSpreadHelper.createSpreadContext(new FormView("test_entrygrid"),
                PdsSpreadMatrixConfigLoader.load("EG"), null);
        PdsSpreadHelper.setSourceObjs(ctx, sources);
        // A null filter sets null filters rather than an empty array.
        PdsSpreadHelper.setQfilters(ctx, filter == null ? null : filter.toArray());
        ExtPluginFactory.executeExtplugin("entrygrid_dim_resolve", ctx, false, PdsEntryGridDimResolver.class.getName());
        return ctx;
    }

    @Test
    void resolvesColumnValuesFromSourceRowsOrFromTheFilteredQuery() {
        goods();
        config("EG", "2", of(
                fm("1", "entryentity.material", "物料", "8"),
                fm("2", "entryentity.supplier", "供应商", "8", "dimlevel", 1),
                fm("2", "entryentity.remark", "轮次", "0", "dimlevel", 2),
                fm("3", "entryentity.qty", "数量", "3")), of());
        DynamicObject a = bill(null, new Object[] {m1, s1, 1, 10, "R1"});
        DynamicObject b = bill(null, new Object[] {m1, s2, 2, 5, "R2"});
        List<DynamicObject> sources = new ArrayList<>(rows(a));
        sources.addAll(rows(b));

        ExtPluginContext ctx = resolve(sources, null);
        // With source rows, the supplier dimension maps each supplier pk as a string to its name.
        assertEquals(Map.of(s1.getPkValue().toString(), "甲公司", s2.getPkValue().toString(), "乙公司"),
                PdsSpreadHelper.getColDimValues(ctx));
        // Detail values keep first-seen order, R1 then R2.
        assertEquals(List.of("R1", "R2"), new ArrayList<>(PdsSpreadHelper.getColDetailValues(ctx).keySet()));
        // No query runs when source rows are given, so nothing is cached.
        assertNull(PdsSpreadHelper.getCachedQueryDataList(ctx));

        // Without source rows the resolver queries by the filter, so only the supplier of bill a
        // appears, and its one row is cached.
        ctx = resolve(null, new QFilter("id", "=", a.getPkValue()));
        assertEquals(Map.of(s1.getPkValue().toString(), "甲公司"), PdsSpreadHelper.getColDimValues(ctx));
        assertEquals(1, PdsSpreadHelper.getCachedQueryDataList(ctx).size());
        // the pooled resolver runs again for another filter: its rows, not the previous call's
        ctx = resolve(null, new QFilter("id", "=", b.getPkValue()));
        assertEquals(Map.of(s2.getPkValue().toString(), "乙公司"), PdsSpreadHelper.getColDimValues(ctx));
        // Round values map to themselves, here R2 to R2.
        assertEquals(Map.of("R2", "R2"), PdsSpreadHelper.getColDetailValues(ctx));
    }
}
