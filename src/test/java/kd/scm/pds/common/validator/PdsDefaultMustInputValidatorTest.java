/*
 * Tests the default must-input validator on a project bill. The validator takes a map from field
 * keys to display names and fills the data object's success flag and message. Keys can name a
 * header field, an entry field as "entry.field", a sub-entry field, or an attachment panel on the
 * view. The message gets one line per empty field, each ending in \r\n, in the order of the map.
 */
package kd.scm.pds.common.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.mvc.form.FormView;
import kd.scm.pds.common.testsupport.StandInTest;

class PdsDefaultMustInputValidatorTest extends StandInTest {

    /**
     * The LinkedHashMap keeps the header, entry and sub-entry order, which fixes the order of the
     * message lines. Each call returns a fresh data object, so a new validation starts from an
     * unset result.
     */
    static PdsMustInputValidatorData data(DynamicObject bill, FormView view) {
        Map<String, String> must = new LinkedHashMap<>();
        must.put("name", "Name");
        must.put("entryentity.qty", "Qty");
        must.put("subentryentity.subnote", "Note");
        PdsMustInputValidatorData data = new PdsMustInputValidatorData();
        data.setMustInputProMap(must);
        data.setBillObj(bill);
        data.setView(view);
        return data;
    }

    @Test
    void reportsEmptyHeaderEntryAndSubEntryFields() {
        FormView view = new FormView("src_project");
        DynamicObject bill = view.getModel().getDataEntity();
        DynamicObject row1 = bill.getDynamicObjectCollection("entryentity").addNew();
        row1.set("qty", BigDecimal.ONE);
        row1.getDynamicObjectCollection("subentryentity").addNew().set("subnote", "ok");
        row1.getDynamicObjectCollection("subentryentity").addNew();
        // A decimal 0.00 counts as empty, just as an unset value does.
        bill.getDynamicObjectCollection("entryentity").addNew().set("qty", new BigDecimal("0.00"));

        PdsMustInputValidatorData data = data(bill, view);
        new PdsDefaultMustInputValidator().validate(data);
        assertFalse(data.isSucced());
        // The expected message traces the data. The name is blank. Entry row 2 has qty 0.00. Entry
        // row 1's second sub-entry row has no note. Row 1's qty of 1 and its first note "ok" pass.
        assertEquals("Name不能为空。\r\n第2行“Qty”不能为空。\r\n第1行分录的第2行Note不能为空。\r\n", data.getMessage());

        bill.set("name", "P");
        bill.getDynamicObjectCollection("entryentity").get(1).set("qty", BigDecimal.TEN);
        row1.getDynamicObjectCollection("subentryentity").get(1).set("subnote", "x");
        data = data(bill, view);
        new PdsDefaultMustInputValidator().validate(data);
        assertTrue(data.isSucced());

        // An attachment panel counts its attachments.
        FormView withPanel = new FormView("pds_fieldmapper");
        // The same data object is reused with a new key map and view. The key now names an
        // attachment panel control on the pds_fieldmapper page rather than a bill field.
        data.setMustInputProMap(Map.of("attachmentpanel", "Files"));
        data.setView(withPanel);
        new PdsDefaultMustInputValidator().validate(data);
        assertEquals("Files不能为空。\r\n", data.getMessage());
        ((AttachmentPanel) withPanel.getControl("attachmentpanel")).bindData(List.of(Map.of("name", "a.pdf")));
        new PdsDefaultMustInputValidator().validate(data);
        assertTrue(data.isSucced());
    }
}
