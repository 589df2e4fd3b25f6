/*
 * Checks the formula editor wired onto pds_defaultconfig entry rows, and formula evaluation.
 * createFormulaControl returns a large-text control whose click opens pbd_formula, passing the
 * target entity and its field tree. The dialog's returned CRFormula JSON is written into the
 * parent's current row as a shortened description plus the full JSON tag. runFormula evaluates
 * that JSON against a data object and posts a notice when it cannot run.
 */
package kd.scm.pds.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRFormula;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.scm.common.control.PbdLargeTextEdit;
import kd.scm.pds.common.testsupport.StandInTest;

/** Formula editing and evaluation (PdsFormulaUtils). */
class PdsFormulaUtilsTest extends StandInTest {

    @Test
    void editedFormulaIsWrittenToTheCurrentRowAndRuns() {
        FormView view = new FormView("pds_defaultconfig");
        view.getModel().createNewEntryRow("entryentity");
        // The second new row becomes the current row, so the edit below lands in row 1 and row 0
        // stays untouched.
        view.getModel().createNewEntryRow("entryentity");
        view.getModel().setValue("calcformula_tag", "{\"expression\":\"old\"}", 1);
        PbdLargeTextEdit edit = PdsFormulaUtils.createFormulaControl(view, "src_decision");
        edit.click();
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("pbd_formula", shown.getFormId());
        assertEquals("src_decision", shown.getCustomParam("formId"));
        // The field tree passed to the dialog lists the entity's fields, including sumamount.
        assertTrue(shown.getCustomParam("treenodes").toString().contains("sumamount"));

        // The description is 20 characters times 4, which is 80. Only its first 50 characters are
        // kept in calcformula.
        String desc = "sum amount plus one ".repeat(4);
        CRFormula formula = new CRFormula();
        formula.setExpression("src_decision.sumamount + 1");
        formula.setLocaleExprTran(new LocaleString(desc));
        String json = SerializationUtils.toJsonString(formula);
        FormView dialog = (FormView) view.getView(shown.getPageId());
        dialog.returnDataToParent(json);
        dialog.close();
        assertEquals(desc.substring(0, 50), view.getModel().getValue("calcformula", 1));
        // The tag keeps the full JSON, description included.
        assertEquals(json, view.getModel().getValue("calcformula_tag", 1));
        assertEquals("", view.getModel().getValue("calcformula", 0).toString());

        DynamicObject decision = create("src_decision", "sumamount", 41);
        // With sumamount 41 the expression gives 41 + 1 = 42.
        Object result = PdsFormulaUtils.runFormula(view, json, decision, Map.of("src_decision", 0));
        assertEquals(0, new BigDecimal(42).compareTo(new BigDecimal(result.toString())));
        // A src_project object does not fit a src_decision formula. The call returns null and
        // posts an error notice.
        assertNull(PdsFormulaUtils.runFormula(view, json, create("src_project"), null));
        assertEquals("error", view.getNotices().get(0).kind());
        // A blank formula returns null with a tip notice. Notices pile up in order, so this one is
        // at index 1.
        assertNull(PdsFormulaUtils.runFormula(view, " ", decision, null));
        assertEquals("tip", view.getNotices().get(1).kind());
    }
}
