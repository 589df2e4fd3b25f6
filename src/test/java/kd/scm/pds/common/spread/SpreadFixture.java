/*
 * Shared helpers for the spread tests: they build and store configs and test bills from key/value
 * arrays, find the last workbook sent to the spread control and read its cells, and wire an
 * entry-grid page together with its render run. Tests first store data with saved, create, config
 * and bill, then run a handler or renderer on a FormView, and finally inspect the view's recorded
 * client calls through sheet, cell and methods. gridPage must be given the builder before
 * renderGrid uses the same view and builder.
 */
package kd.scm.pds.common.spread;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.testsupport.StandInTest;

/** Shared set-up of the spread tests: a stored config, a stored test bill, the drawn sheet read back. */
abstract class SpreadFixture extends StandInTest {

    /**
     * The control key the spread is rendered under, and the key sheet() matches when it looks for
     * setSpreadJson calls.
     */
    static final String SPREAD = "spreadap";

    /** Mapping row: seq, role, fieldname, colname, datatype, then extra key/value pairs. */
    static Object[] fm(String role, String fieldName, String colName, String dataType, Object... more) {
        // isvisible defaults to true, and because fill sets pairs in order, a pair in more with
        // the same key overrides base, for example "isvisible", false.
        Object[] base = {"role", role, "fieldname", fieldName, "colname", colName, "datatype", dataType, "isvisible", true};
        Object[] all = new Object[base.length + more.length];
        System.arraycopy(base, 0, all, 0, base.length);
        System.arraycopy(more, 0, all, base.length, more.length);
        return all;
    }

    static List<Object[]> of(Object[]... rows) {
        return List.of(rows);
    }

    /** Saves an enabled pds_spreadconfig with the mapping rows and total rows (each key/value pairs). */
    static DynamicObject config(String number, String lockMode, List<Object[]> mappings, List<Object[]> totals) {
        // the business object's key is its id
        DynamicObject bill = saved("bos_entityobject", "id", "test_spreadbill", "number", "test_spreadbill");
        // Every config points at test_spreadbill with report type 1; callers choose lockmode
        // through the argument and may change reporttype on the returned object.
        DynamicObject cfg = create("pds_spreadconfig", "number", number, "enable", "1",
                "bizobject", bill, "lockmode", lockMode, "reporttype", "1");
        fill(cfg.getDynamicObjectCollection("entryentity"), mappings);
        fill(cfg.getDynamicObjectCollection("entrytotal"), totals);
        return save(cfg);
    }

    private static void fill(DynamicObjectCollection rows, List<Object[]> values) {
        // seq follows list order starting at 1. Each array holds key/value pairs, so it must have
        // an even length, because an odd one reads past its end at kv[i + 1].
        int seq = 1;
        for (Object[] kv : values) {
            DynamicObject row = rows.addNew();
            row.set("seq", seq++);
            for (int i = 0; i < kv.length; i += 2) {
                row.set((String) kv[i], kv[i + 1]);
            }
        }
    }

    /** Stores a test bill whose entry rows are (material, supplier, qty, price[, remark]). */
    static DynamicObject bill(DynamicObject currency, Object[]... rows) {
        DynamicObject bill = create("test_spreadbill", "currency", currency);
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
        for (Object[] r : rows) {
            DynamicObject row = entries.addNew();
            row.set("material", r[0]);
            row.set("supplier", r[1]);
            // qty and price pass through toString into BigDecimal, so ints, strings and
            // BigDecimals all work and 10 becomes 10; a null there throws, and the fifth element,
            // remark, is optional.
            row.set("qty", new BigDecimal(r[2].toString()));
            row.set("price", new BigDecimal(r[3].toString()));
            if (r.length > 4) {
                row.set("remark", r[4]);
            }
        }
        return save(bill);
    }

    static List<DynamicObject> rows(DynamicObject bill) {
        // A new list holding the same entry objects in entry order, ready to pass as source rows.
        return new ArrayList<>(bill.getDynamicObjectCollection("entryentity"));
    }

    /** The last sheet sent to the spread control, as decoded workbook JSON. */
    static JSONObject sheet(FormView view) {
        String encoded = null;
        // Every matching setSpreadJson call overwrites encoded, so after several renders only the
        // last workbook is decoded, and its Sheet1 is returned.
        for (FormView.ClientCall call : view.getClientCalls()) {
            if (SPREAD.equals(call.key()) && "setSpreadJson".equals(call.method())) {
                encoded = (String) call.args()[0];
            }
        }
        return JSON.parseObject(PdsSpreadHelper.decodeSpreadJson(encoded)).getJSONObject("sheets").getJSONObject("Sheet1");
    }

    /** Value of cell (r, c) of the drawn sheet, null when empty. */
    static Object cell(JSONObject sheet, int r, int c) {
        // Rows and columns are keyed by their index as a string; a missing row or cell gives null,
        // while a cell drawn empty can still hold a value such as "".
        JSONObject row = sheet.getJSONObject("data").getJSONObject("dataTable").getJSONObject(String.valueOf(r));
        JSONObject cell = row == null ? null : row.getJSONObject(String.valueOf(c));
        return cell == null ? null : cell.get("value");
    }

    static List<Object> methods(FormView view) {
        // Method names are kept in call order, so indexOf can locate one call relative to another.
        List<Object> names = new ArrayList<>();
        for (FormView.ClientCall call : view.getClientCalls()) {
            names.add(call.method());
        }
        return names;
    }

    /** An app's entry-grid page, wired as the builder's Javadoc says; property changes go to entrygrid_edit once editCtx is set. */
    public static class GridPage extends AbstractFormPlugin {
        PdsEntryGridBuilder builder;
        /**
         * Null until a test assigns it, and while it is null property changes are not forwarded.
         */
        ExtPluginContext editCtx;

        @Override
        public void getEntityType(GetEntityTypeEventArgs e) {
            builder.getEntityType(e);
        }

        @Override
        public void onGetControl(OnGetControlArgs e) {
            builder.onGetControl(e, getView(), getModel());
        }

        @Override
        public void propertyChanged(PropertyChangedArgs e) {
            if (editCtx != null) {
                // The changed property is placed on the shared context first, and the edit handler
                // then runs with that context.
                PdsSpreadHelper.setPropertyChangedArgs(editCtx, e);
                ExtPluginFactory.executeExtplugin("entrygrid_edit", editCtx, false, PdsEntryGridEditHandler.class.getName());
            }
        }

        @Override
        public void closedCallBack(ClosedCallBackEvent e) {
            PdsEntryGridButtonHandler.handleClosedCallBack(getView(), e, builder.getFullConfig(), "entryentity");
        }
    }

    /** Opens the entry-grid page of the builder (test_entrygrid): layout built, entity type extended, grid bound. */
    static FormView gridPage(PdsEntryGridBuilder builder) {
        // Control metas are loaded before the view exists, the plug-in is added before the model
        // is created, and the grid is bound last, once the model exists.
        builder.loadCustomControlMetas(new LoadCustomControlMetasArgs(builder));
        FormView view = new FormView("test_entrygrid");
        GridPage page = new GridPage();
        page.builder = builder;
        view.addPlugin(page);
        // Called only for its effect of creating the model; the result is discarded.
        view.getModel();
        builder.beforeBindData(view);
        return view;
    }

    /** Loads the grid through entrygrid_render from the source rows, or by the filters when there are none. */
    static ExtPluginContext renderGrid(FormView view, PdsEntryGridBuilder builder, List<DynamicObject> sources,
            QFilter[] filters) {
        // No spread control key is passed, and the results are read from the page's model with
        // grid().
        ExtPluginContext ctx = PdsSpreadHelper.createSpreadContext(view, builder.getFullConfig(), null);
        PdsSpreadHelper.setEntryGridBuilder(ctx, builder);
        PdsSpreadHelper.setSourceObjs(ctx, sources);
        PdsSpreadHelper.setQfilters(ctx, filters);
        ExtPluginFactory.executeExtplugin("entrygrid_render", ctx, false, PdsEntryGridRenderHandler.class.getName());
        return ctx;
    }

    /** Value of the grid field in the row. */
    static Object grid(FormView view, String key, int row) {
        return view.getModel().getValue(key, row);
    }

    /** Grid field of a value under a column dimension value: entryentity_qty_<pk>. */
    static String dim(String field, DynamicObject dimValue) {
        // A dimension value with primary key 7 and field qty gives entryentity_qty_7.
        return "entryentity_" + field + "_" + dimValue.getPkValue();
    }

    /** Equal as numbers (whatever the scale or type). */
    static void assertNum(Object expected, Object actual) {
        // Both sides become BigDecimal from their string form and compareTo ignores scale, so 2
        // equals 2.00; a null actual becomes the string "null" and fails to parse, and the actual
        // value is used as the failure message.
        org.junit.jupiter.api.Assertions.assertEquals(0,
                new BigDecimal(expected.toString()).compareTo(new BigDecimal(String.valueOf(actual))), String.valueOf(actual));
    }

    /**
     * Filled only by goods(), so they stay null in any test that does not call it.
     */
    DynamicObject m1;
    DynamicObject m2;
    DynamicObject s1;
    DynamicObject s2;

    /** Stores the materials 钢板, 螺栓 and the suppliers 甲公司, 乙公司. */
    void goods() {
        m1 = saved("bd_material", "number", "M1", "name", "钢板");
        m2 = saved("bd_material", "number", "M2", "name", "螺栓");
        s1 = saved("bd_supplier", "number", "S1", "name", "甲公司");
        s2 = saved("bd_supplier", "number", "S2", "name", "乙公司");
    }
}
