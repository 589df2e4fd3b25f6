/*
 * Drives the cost-detail calculation handlers the way a form would. A model is built on a fresh
 * form view and rows are added to its entry collections. The handler class is then registered
 * under an extension-plugin key and run through ExtPluginFactory with that view and the entry
 * names. The shared view field ties these steps together, so model must be called before run. The
 * last test instead saves a cost-detail bill with its detail and component records and calls
 * calcTotalAmount directly.
 */
package kd.scm.pds.common.costdetail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.testsupport.StandInTest;
import kd.scm.pds.common.util.PdsCostDetailUtils;

/** Cost-detail row, tree-parent and total calculations, run as the cost-detail forms run them. */
class PdsCostDetailCalcTest extends StandInTest {

    /**
     * Replaced on every model call; run hands this latest view to the handler, and the tree test
     * reads its updated keys.
     */
    private FormView view;

    /**
     * Builds a new form with the header fields the handlers read. The currency is saved with a
     * price precision of 2, which sets the scale that computed prices are rounded to.
     */
    private IDataModel model(String type, String taxType) {
        view = new FormView("test_costdetail");
        IDataModel model = view.getModel();
        model.setValue("type", type);
        model.setValue("taxtype", taxType);
        model.setValue("currencyid", saved("bd_currency", "number", "CNY", "priceprecision", 2));
        return model;
    }

    /**
     * Adds one row to the collection from alternating key/value arguments; an odd argument count
     * throws ArrayIndexOutOfBoundsException on the missing value.
     */
    private static DynamicObject row(DynamicObjectCollection rows, Object... keyValues) {
        DynamicObject row = rows.addNew();
        for (int i = 0; i < keyValues.length; i += 2) {
            Object v = keyValues[i + 1];
            // Doubles become BigDecimal through valueOf, which goes via the double's decimal
            // string, so 1.25 is stored as 1.25 and not as its binary expansion. Other values such
            // as ids, counts and flags pass through unchanged.
            row.set((String) keyValues[i], v instanceof Double ? BigDecimal.valueOf((Double) v) : v);
        }
        return row;
    }

    /**
     * Registers the handler under the calc key on every call, so each run executes the class
     * given. It then passes the current view, the entity name and the entry type in the context.
     */
    private void run(Class<?> handler, String entity, String entryType) {
        register("calc", handler);
        ExtPluginContext ctx = new ExtPluginContext();
        ctx.setView(view);
        ctx.setEntityId(entity);
        ctx.setEntryEntityId(entryType);
        ExtPluginFactory.executeExtplugin("calc", ctx, true);
    }

    /**
     * stripTrailingZeros alone would print 10.00 as 1E+1; toPlainString keeps it as 10, so
     * expectations can be written without a scale.
     */
    private static String dec(Object value) {
        return ((BigDecimal) value).stripTrailingZeros().toPlainString();
    }

    @Test
    void entryRowAmountFromPriceOrPriceFromAmountRoundedHalfDown() {
        // With qty 3 and price 1.25 the amount is 3 × 1.25 = 3.75, which needs no rounding at two
        // places.
        IDataModel model = model("1", "2");
        row(model.getEntryEntity("entryentity"), "qty", 3.0, "price", 1.25);
        run(PdsCostDetailCalcEntryAmount.class, "entryentity", "EntryType");
        assertEquals("3.75", dec(model.getValue("amount", 0)));

        model = model("2", "1");
        // The expected 0.12 fits 1 / (qty 4 × ratio 2) = 0.125 rounded half-down to the currency's
        // two places, where half-up would give 0.13.
        row(model.getEntryEntity("entryentity"), "qty", 4.0, "ratio", 2.0, "taxamount", 1.0);
        run(PdsCostDetailCalcEntryAmount.class, "entryentity", "EntryType");
        assertEquals("0.12", dec(model.getValue("taxprice", 0)));
    }

    @Test
    void subRowsRollUpIntoTheCurrentEntryRowLeavingOutUncostRows() {
        IDataModel model = model("1", "1");
        DynamicObject parent = row(model.getEntryEntity("entryentity"), "qty", 4.0);
        DynamicObjectCollection subs = parent.getDynamicObjectCollection("subentryentity");
        // This sub row gets 2 × 5 = 10 as its tax amount.
        row(subs, "subqty", 2.0, "subtaxprice", 5.0);
        // Marked as not costed, so its 7 stays out of the parent's total.
        row(subs, "subtaxamount", 7.0, "subuncost", true);
        run(PdsCostDetailCalcEntryAmount.class, "subentryentity", "SubEntryType");
        assertEquals("10", dec(subs.get(0).get("subtaxamount")));
        // The parent takes only the costed 10, and its tax price is 10 / qty 4 = 2.5.
        assertEquals(List.of("10", "2.5"), List.of(dec(parent.get("taxamount")), dec(parent.get("taxprice"))));
    }

    @Test
    void treeParentsSumTheirCostedChildrenBottomUp() {
        IDataModel model = model("1", "2");
        DynamicObjectCollection rows = model.getEntryEntity("entryentity");
        // The stored 99 is stale and must be replaced by the children's sum; childcount equals the
        // number of rows whose pid points here.
        DynamicObject top = row(rows, "id", 1L, "childcount", 3, "qty", 2.0, "amount", 99.0);
        DynamicObject mid = row(rows, "id", 2L, "pid", 1L, "childcount", 1, "qty", 3.0);
        row(rows, "id", 3L, "pid", 2L, "amount", 6.0);
        row(rows, "id", 4L, "pid", 1L, "amount", 4.0);
        // The uncost flag keeps this 100 out of its parent's sum.
        row(rows, "id", 5L, "pid", 1L, "amount", 100.0, "uncost", true);
        // mid is summed first: its only child gives 6, and 6 / qty 3 = 2. top then adds mid's new
        // 6 to row 4's 4, giving 10 and 10 / qty 2 = 5. Summing top first would have read mid
        // before it had any amount.
        run(PdsCostDetailCalcTreeParentAmount.class, "entryentity", "TreeEntryType");
        assertEquals(List.of("6", "2"), List.of(dec(mid.get("amount")), dec(mid.get("price"))));
        assertEquals(List.of("10", "5"), List.of(dec(top.get("amount")), dec(top.get("price"))));
        // After the recalculation the entry is reported among the view's updated keys.
        assertTrue(view.getUpdatedKeys().contains("entryentity"));
        // with no currency the parents' prices keep six places
        model.setValue("currencyid", null);
        // Price becomes 6 / 7 = 0.857142857…, kept at six places as 0.857143.
        mid.set("qty", BigDecimal.valueOf(7));
        run(PdsCostDetailCalcTreeParentAmount.class, "entryentity", "TreeEntryType");
        assertEquals("0.857143", dec(mid.get("price")));
    }

    @Test
    void totalSumsTopLevelCostedRowsAndDropsStaleComponentRows() {
        // The bill points at this project and purchase list, and detail records are matched to it
        // by both.
        long project = saved("src_project", "name", "P").getLong("id");
        long purlist = saved("src_purlistf7").getLong("id");
        // The template lists only component k1, which decides which saved component rows are kept.
        DynamicObject template = create("pds_tplconfig", "number", "T");
        template.getDynamicObjectCollection("compentry").addNew().set("bizobject", "k1");
        DynamicObject bill = saved("src_costdetail", "project", project, "purlist", purlist, "taxtype", "1",
                "template", save(template));
        // Columns are purchase list, parent entry id, tax amount and uncost flag. Only the first
        // row counts: the second is uncosted, the third has parent entry 9 and so is not top
        // level, and the fourth belongs to another purchase list, giving a sum of 10.
        Object[][] details = {{purlist, 0L, 10.0, false}, {purlist, 0L, 5.0, true}, {purlist, 9L, 100.0, false},
                {saved("src_purlistf7").getLong("id"), 0L, 50.0, false}};
        for (Object[] d : details) {
            saved("pds_costdetailentryf7", "project", project, "purlist", d[0], "parententryid", d[1], "taxamount",
                    BigDecimal.valueOf((Double) d[2]), "uncost", d[3]);
        }
        // Component rows are keyed by the purchase list id as a string. k2 under this parent is
        // not in the template and is expected to be dropped, while k2 under parent 7 is left
        // alone.
        String parent = String.valueOf(purlist);
        saved("pds_costdetailcomp2", "parentid", parent, "pentitykey", "src_costdetail", "entitykey", "k1");
        saved("pds_costdetailcomp2", "parentid", parent, "pentitykey", "src_costdetail", "entitykey", "k2");
        saved("pds_costdetailcomp2", "parentid", "7", "pentitykey", "src_costdetail", "entitykey", "k2");
        register("PdsCostDetailCalcTotalAmount", PdsCostDetailCalcTotalAmount.class);

        // The sum is checked by reloading the bill, so the total must be saved and not only set in
        // memory.
        PdsCostDetailUtils.calcTotalAmount(bill);

        assertEquals("10", dec(BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "src_costdetail")
                .get("sumtaxamount")));
        // The query is ordered by entitykey, so the surviving rows come back as k1 then k2.
        assertEquals(List.of(parent + "/k1", "7/k2"), QueryServiceHelper.query("pds_costdetailcomp2",
                "parentid,entitykey", new QFilter[0], "entitykey").stream()
                .map(r -> r.getString("parentid") + "/" + r.getString("entitykey")).toList());
    }
}
