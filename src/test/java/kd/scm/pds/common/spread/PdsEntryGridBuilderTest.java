/*
 * Checks PdsEntryGridBuilder, which turns a spread matrix config and bill rows into an entry
 * grid's column metadata, typed dynamic fields and controls. The first test builds columns from a
 * config with a header group, a supplier dimension, a round detail dimension, and quantity and
 * grade value fields. It then renders the grid page and inspects the entity type and the controls.
 * The second test checks that a tax-rate basedata combo lists only the rates kept by the combo
 * filter registered as combo_filter_bd_taxrate.
 */
package kd.scm.pds.common.spread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.QtyEdit;
import kd.bos.mvc.form.FormView;
import kd.scm.pds.common.spread.filter.PdsTaxrateComboFilter;

class PdsEntryGridBuilderTest extends SpreadFixture {

    /**
     * Reads the i-th child column of a group header; the cast assumes children is a list of maps.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> child(Map<String, Object> group, int i) {
        return ((List<Map<String, Object>>) group.get("children")).get(i);
    }

    @Test
    @SuppressWarnings("unchecked")
    void buildsGroupedColumnsTypedFieldsAndControls() {
        goods();
        config("EG", "3", of(
                fm("1", "entryentity.material", "物料", "8", "headergroup", "基本"),
                fm("2", "entryentity.supplier", "供应商", "8", "dimlevel", 1),
                fm("2", "entryentity.remark", "轮次", "0", "dimlevel", 2),
                fm("3", "entryentity.qty", "数量", "3", "iseditable", true, "precisiontype", "3"),
                fm("3", "entryentity.level", "等级", "9", "bindlevel", 1, "fixedvalues", "A:优,B:良")), of());
        DynamicObject bill = bill(null, new Object[] {m1, s1, 1, 10, "R1"}, new Object[] {m1, s2, 2, 5, "R2"});
        // Loading EG reads the config saved just above, so config must run first.
        PdsEntryGridBuilder builder = new PdsEntryGridBuilder(PdsSpreadMatrixConfigLoader.load("EG"), rows(bill));
        String q1 = dim("qty", s1);
        String level1 = dim("level", s1);

        LoadCustomControlMetasArgs meta = new LoadCustomControlMetasArgs(this);
        builder.loadCustomControlMetas(meta);

        List<Map<String, Object>> columns = (List<Map<String, Object>>) meta.getItems().get(0).get("columns");
        // The first column is the header group named in the material field's headergroup.
        assertEquals("基本", columns.get(0).get("header"));
        // Fields not marked editable are expected to carry this lock for every listed status.
        assertEquals("edit,new,view,submit,audit", child(columns.get(0), 0).get("lock"));
        // The third top-level column is the second supplier's group.
        assertEquals("乙公司", columns.get(2).get("header"));
        // per supplier: quantity under each round (detail value), then the supplier's grade
        Map<String, Object> qty = child(columns.get(1), 0);
        // A round's quantity column key is the supplier's dimension key, an underscore and the
        // round value, here R1.
        assertEquals(q1 + "_R1", qty.get("dataIndex"));
        assertEquals("R1", qty.get("header"));
        // The editable quantity has no lock.
        assertNull(qty.get("lock"));
        // precisiontype 3 is expected to give the editor a scale of 3.
        assertEquals(3, ((Map<String, Object>) qty.get("editor")).get("scale"));
        Map<String, Object> level = child(columns.get(1), 2);
        assertEquals(level1, level.get("dataIndex"));
        // Fixed values make the grade a combo, and since it is not editable it is locked.
        assertEquals("combo", ((Map<String, Object>) level.get("editor")).get("type"));
        assertEquals("edit,new,view,submit,audit", level.get("lock"));

        FormView view = gridPage(builder);

        EntryType entry = (EntryType) view.getModel().getDataEntityType().getAllEntities().get("entryentity");
        // Each round column becomes its own decimal property on the entry, here the one for R2.
        assertInstanceOf(DecimalProp.class, entry.getProperty(q1 + "_R2"));
        assertInstanceOf(TextProp.class, entry.getProperty(level1));
        EntryGrid grid = view.getControl("entryentity");
        ComboEdit combo = (ComboEdit) grid.getItems().stream().filter(c -> level1.equals(c.getKey())).findFirst().get();
        // Combo items follow the fixedvalues order, so item 1 is B, with caption 良.
        assertEquals("良", combo.getComboItems().get(1).getCaption().getLocaleValue());
        // a dynamic field asked for by key gets its control from the builder
        assertInstanceOf(QtyEdit.class, view.getControl(q1 + "_R1"));
    }

    @Test
    void taxCodeComboOffersTheRatesTheRegisteredFilterKeeps() {
        // One day on either side of now.
        Date past = new Date(System.currentTimeMillis() - 86_400_000L);
        Date future = new Date(System.currentTimeMillis() + 86_400_000L);
        // Expected kept: 13%, active with no expiry, and 9%, which expires tomorrow. Expected
        // dropped: 6% expired, 3% not yet active, 0% disabled.
        saved("bd_taxrate", "name", "13%", "activedate", past);
        saved("bd_taxrate", "name", "9%", "activedate", past, "expdate", future);
        saved("bd_taxrate", "name", "6%", "activedate", past, "expdate", past);
        saved("bd_taxrate", "name", "3%", "activedate", future);
        saved("bd_taxrate", "name", "0%", "activedate", past, "enable", "0");
        saved("pds_extplugin", "number", "combo_filter_bd_taxrate", "pluginname", PdsTaxrateComboFilter.class.getName(),
                "status", "C", "enable", "1");
        config("TX", "2", of(fm("3", "entryentity.taxitem", "税率", "A", "iseditable", true,
                "basedataentity", "bd_taxrate")), of());

        FormView view = gridPage(new PdsEntryGridBuilder(PdsSpreadMatrixConfigLoader.load("TX")));

        EntryGrid grid = view.getControl("entryentity");
        ComboEdit combo = (ComboEdit) grid.getItems().stream()
                .filter(c -> "entryentity_taxitem".equals(c.getKey())).findFirst().get();
        // The combo values are expected to be the kept rate names, in save order.
        assertEquals(List.of("13%", "9%"), combo.getComboItems().stream().map(i -> i.getValue()).toList());
    }
}
