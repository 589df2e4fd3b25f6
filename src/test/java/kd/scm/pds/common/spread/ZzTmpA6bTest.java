package kd.scm.pds.common.spread;

import org.junit.jupiter.api.Test;

class ZzTmpA6bTest extends SpreadFixture {
    @Test
    void t() {
        kd.bos.mvc.form.FormView v = new kd.bos.mvc.form.FormView("test_spreadbill");
        v.getModel().createNewEntryRow("entryentity");
        v.getModel().setValue("qty", "7.50", 0);
        System.out.println("TYPE " + v.getModel().getValue("qty", 0).getClass());
    }
}
