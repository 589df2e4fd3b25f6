/*
 * Checks how pds_defaultconfig records fill default values into a child form opened under a
 * src_project page, and which config wins. The config helper builds the records, with header
 * fields, entry fields prefixed "entryentity." and optional formula rows. setDefaultValue then
 * picks a config, writes header and row values and links the chosen config. getDefaultValue reads
 * single field values back. hasSetDefaultValue records a choice against the project, or against a
 * component view, and getCompDefatultConfig and later setDefaultValue calls return that recorded
 * choice instead of the first enabled config.
 */
package kd.scm.pds.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.scm.pds.common.testsupport.StandInTest;

/** Default values for bills and components (PdsDefaultConfigUtil with the default handler). */
class PdsDefaultConfigUtilTest extends StandInTest {

    /**
     * Rows come in triples: field id, default value, then a formula expression or null. A length
     * that is not a multiple of three indexes past the array end.
     */
    private static DynamicObject config(String number, String... rows) {
        DynamicObject cfg = create("pds_defaultconfig", "number", number);
        for (int i = 0; i < rows.length; i += 3) {
            DynamicObject row = cfg.getDynamicObjectCollection("entryentity").addNew();
            row.set("fieldid", rows[i]);
            row.set("defaultvalue", rows[i + 1]);
            if (rows[i + 2] != null) {
                // A formula row gets fixed display text, and its expression is wrapped as the
                // "expression" member of the JSON tag.
                row.set("calcformula", "formula");
                row.set("calcformula_tag", "{\"expression\":\"" + rows[i + 2] + "\"}");
            }
        }
        return save(cfg);
    }

    @Test
    void componentGetsHeaderAndRowDefaultsOfTheFirstEnabledConfig() {
        // A disabled config saved first must be passed over, so C1 is chosen rather than this one
        // or the later C2.
        saved("pds_defaultconfig", "number", "off", "enable", "0");
        DynamicObject cfg = config("C1", "taxtype", "3", null, "sumtax", "4", null,
                "entryentity.taxrate", "13", null, "entryentity.price", "1", "src_purlist_stand.sumqty * 2");
        DynamicObject later = config("C2", "sumtax", "8", null);
        FormView parent = new FormView("src_project");
        parent.getModel().setValue("srctype", saved("pds_flowconfig"));
        FormShowParameter show = new FormShowParameter();
        show.setFormId("src_purlist_stand");
        show.setParentPageId(parent.getPageId());
        IDataModel model = new FormView(show).getModel();
        // Row 0 is given taxrate 9 and row 1 is left empty, so the asserts show which row values
        // are kept and which are filled.
        model.setValue("sumqty", 5);
        model.createNewEntryRow("entryentity");
        model.setValue("taxrate", 9, 0);
        model.createNewEntryRow("entryentity");

        Object applied = PdsDefaultConfigUtil.setDefaultValue(parent.getView(show.getPageId()));
        assertEquals(cfg.getPkValue(), ((DynamicObject) applied).getPkValue());
        assertEquals(cfg.getPkValue(), model.getDataEntity().getDynamicObject("defaultvalueconfig").getPkValue());
        assertEquals("1", model.getValue("taxtype"));
        // compareTo ignores scale, so 4 and 4.00 both pass.
        assertEquals(0, new BigDecimal(4).compareTo(new BigDecimal(model.getValue("sumtax").toString())));
        // Row 0 keeps its own 9, while the empty row 1 takes the config's 13.
        assertEquals(0, new BigDecimal(9).compareTo(new BigDecimal(model.getValue("taxrate", 0).toString())));
        assertEquals("13", model.getValue("taxrate", 1).toString());
        assertEquals(0, new BigDecimal(10).compareTo(new BigDecimal(model.getValue("price", 0).toString())));
        // Applying defaults must leave the model's data-changed flag false.
        assertFalse(model.getDataChanged());

        DynamicObject project = parent.getModel().getDataEntity();
        // The first lookup returns the config's value. The second returns the fallback "0",
        // because the config has no qty row.
        assertEquals("4", PdsDefaultConfigUtil.getDefaultValue(project, "src_project", "src_purlist_stand", "sumtax", "0"));
        assertEquals("0", PdsDefaultConfigUtil.getDefaultValue(project, "src_project", "src_purlist_stand", "qty", "0"));
        save(project);
        // later is recorded first and cfg second. The project still reports later afterwards, so
        // the second record does not replace the first.
        PdsDefaultConfigUtil.hasSetDefaultValue(project, later.getLong("id"));
        PdsDefaultConfigUtil.hasSetDefaultValue(project, cfg.getLong("id"));
        assertEquals(later.getPkValue(),
                PdsDefaultConfigUtil.getCompDefatultConfig(project, "src_project", "src_project").getPkValue());

        // the component's choice is recorded under its project, so reopening it gives that choice
        model.setValue("pentitykey", "src_project");
        model.setValue("projectf7", project);
        PdsDefaultConfigUtil.hasSetDefaultValue(parent.getView(show.getPageId()), later.getLong("id"));
        FormShowParameter reopen = new FormShowParameter();
        reopen.setFormId("src_purlist_stand");
        reopen.setParentPageId(parent.getPageId());
        // The reopened page sits under the same parent, so setDefaultValue returns the recorded
        // later rather than the first enabled C1.
        new FormView(reopen);
        assertEquals(later.getPkValue(), PdsDefaultConfigUtil.setDefaultValue(parent.getView(reopen.getPageId())));
    }

    @Test
    void submittedBillsGetNoDefaults() {
        config("C1", "sumtax", "4", null);
        FormView parent = new FormView("src_project");
        // With parent billstatus "B", setDefaultValue applies nothing. It returns null, links no
        // config and leaves sumtax at zero.
        parent.getModel().setValue("billstatus", "B");
        FormShowParameter show = new FormShowParameter();
        show.setFormId("src_purlist_stand");
        show.setParentPageId(parent.getPageId());
        IDataModel model = new FormView(show).getModel();

        assertNull(PdsDefaultConfigUtil.setDefaultValue(parent.getView(show.getPageId())));
        assertNull(model.getValue("defaultvalueconfig"));
        assertEquals(0, new BigDecimal(String.valueOf(model.getValue("sumtax"))).signum());
    }

    @Test
    void textDefaultInAQtyFieldIsHeldAsANumber() {
        FormView view = new FormView("src_purlist_stand");
        // This overload applies a given config straight to a view that has no parent page.
        PdsDefaultConfigUtil.setDefaultValue(view, config("C1", "sumqty", "12", null));
        // assertEquals uses BigDecimal.equals, so the stored value must keep scale 0 ("12", not
        // "12.00").
        assertEquals(new BigDecimal("12"), view.getModel().getValue("sumqty"));
    }
}
