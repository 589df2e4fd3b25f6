/*
 * Checks the typed parameter dialog. clickHandle opens pds_def_param with settings chosen by the
 * row's paramtype and bizobject, and closedCallBackHandle writes the answer into itemtext (the
 * caption) and itemvalue (the stored value). One parameter map is built from the callback plugin
 * class and the field keys, and both handlers read it. A later click sends the stored value back
 * into the dialog.
 */
package kd.scm.pds.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.mvc.form.FormView;
import kd.scm.pds.common.testsupport.StandInTest;

/** Typed parameter-value dialog (MultiTypeEditUtils). */
class MultiTypeEditUtilsTest extends StandInTest {

    /**
     * The map ties the callback class "my.Plugin" and the keys of the object, type and title
     * fields to both handlers.
     */
    private final Map<String, String> params = MultiTypeEditUtils.getParamMap("my.Plugin", null, "bizobject", "paramtype", "name");

    private FormShowParameter click(FormView view) {
        MultiTypeEditUtils.clickHandle(view, new EventObject(view.getControl("itemtext")), params);
        List<FormShowParameter> shown = view.getShownForms();
        // The dialog just opened is the last form shown on the view.
        return shown.get(shown.size() - 1);
    }

    /**
     * The varargs alternate key and value and become the dialog's returnData; "fieldname" says
     * which field receives the answer.
     */
    private void answer(FormView view, String action, Object... keyValues) {
        Map<String, Object> data = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            data.put((String) keyValues[i], keyValues[i + 1]);
        }
        MultiTypeEditUtils.closedCallBackHandle(view, new ClosedCallBackEvent(view, action,
                new HashMap<>(Map.of("fieldname", "itemtext", "returnData", data))), params);
    }

    @Test
    void dialogIsOpenedForTheTypeAndItsAnswerStoredInBothFields() {
        FormView view = new FormView("src_bizitem");
        view.getModel().setValue("name", "Rule");
        // Paramtype "9" with a bizobject and field name opens the combo variant for that entity's
        // "enable" field.
        view.getModel().setValue("paramtype", "9");
        view.getModel().setValue("bizobject", saved("bos_entityobject", "id", "pds_fieldmapper", "number", "pds_fieldmapper"));
        view.getModel().setValue("fieldname", "enable");
        FormShowParameter combo = click(view);
        // The title comes from the row's name, and the close callback carries the action id and
        // the plugin class from the parameter map.
        assertEquals(List.of("pds_def_param", "combotype", "Rule", "itemtext", "callbackid", "my.Plugin"),
                List.of(combo.getFormId(), combo.getCustomParam("visible"), combo.getCustomParam("title"),
                        combo.getCustomParam("fieldname"), combo.getCloseCallBack().getActionId(),
                        combo.getCloseCallBack().getClassName()));
        assertEquals(ShowType.Modal, combo.getOpenStyle().getShowType());
        // The combo information sent to the dialog carries the field's captions.
        assertTrue(combo.getCustomParam("comboinfo").toString().contains("可用"));
        // A combo answer stores the caption in itemtext and the value in itemvalue.
        answer(view, "callbackid", "type", "combovalue", "combovalue", "可用", "defaultvalue", "1");
        assertEquals(List.of("可用", "1"), List.of(view.getModel().getValue("itemtext"), view.getModel().getValue("itemvalue")));

        // A boolean answer of "true" is stored as "1".
        answer(view, "callbackid", "type", "boolean", "defaultvalue", "true");
        assertEquals("1", view.getModel().getValue("itemvalue"));
        view.getModel().setValue("paramtype", "7");
        // With paramtype 7 the stored "1" is passed back to the dialog as its current value.
        assertEquals("1", click(view).getCustomParam("value"));

        // A basedata answer stores the id from basedatavalue as the value and the caption as the
        // text.
        answer(view, "callbackid", "type", "basedata", "defaultvalue", "Supplier A", "basedatavalue", Map.of("id", 5L));
        assertEquals("5", view.getModel().getValue("itemvalue").toString());
        // An answer with another action id is ignored, so itemtext keeps "Supplier A".
        answer(view, "other", "type", "text", "defaultvalue", "ignored");
        view.getModel().setValue("paramtype", "8");
        // Paramtype 8 sends the saved basedata back as JSON, with the bizobject number and the id
        // as the string "5".
        Map<?, ?> info = JSON.parseObject(click(view).getCustomParam("basedatainfo").toString(), Map.class);
        assertEquals(Map.of("number", "pds_fieldmapper", "id", "5"), info.get("basedatavalue"));
        assertEquals("Supplier A", view.getModel().getValue("itemtext"));
    }
}
