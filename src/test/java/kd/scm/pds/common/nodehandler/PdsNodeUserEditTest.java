/*
 * Checks that PdsNodeUserEdit, after data binding, fills the "nodeuser" field from the saved
 * node-user configuration. The text joins the header user and role with the users of the entry
 * rows, each user once, and the model is not left marked as changed.
 */
package kd.scm.pds.common.nodehandler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.EventObject;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.bill.BillView;
import kd.scm.pds.common.testsupport.StandInTest;

class PdsNodeUserEditTest extends StandInTest {

    @Test
    void showsTheNodeHandlersOfHeaderAndRowsOnceEach() {
        DynamicObject ann = saved("bos_user", "name", "Ann");
        DynamicObject bob = saved("bos_user", "name", "Bob");
        DynamicObject config = create("test_nodeuser", "creator", saved("bos_user", "name", "Admin"), "user", ann,
                "bizrole", saved("pds_bizrole", "name", "Buyer"), "supplier", saved("bd_supplier", "name", "Acme"));
        // The row lists the second user first and then repeats the header user. The expected
        // "Ann;Buyer;Bob" shows that the header user and role come first and that the repeated
        // user is dropped.
        DynamicObject row = config.getDynamicObjectCollection("entryentity").addNew();
        row.getDynamicObjectCollection("users").addNew().set("fbasedataid", bob);
        row.getDynamicObjectCollection("users").addNew().set("fbasedataid", ann);
        BillShowParameter p = new BillShowParameter();
        p.setFormId("test_nodeuser");
        p.setPkId(save(config).getPkValue());
        BillView view = new BillView(p);
        PdsNodeUserEdit plugin = new PdsNodeUserEdit();
        view.addPlugin(plugin);

        plugin.afterBindData(new EventObject(view));

        assertEquals("Ann;Buyer;Bob", view.getModel().getValue("nodeuser"));
        // Filling the display field must not dirty the model, or opening the bill would count as
        // an edit.
        assertFalse(view.getModel().getDataChanged());
    }
}
