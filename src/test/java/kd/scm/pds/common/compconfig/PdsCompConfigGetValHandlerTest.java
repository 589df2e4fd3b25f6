/*
 * Tests the value function built from PdsCompConfigUtil's special fields and special bills. For a
 * listed bill that has a project, it reads the field from the project and returns the referenced
 * pk as a string; otherwise it returns the given default.
 */
package kd.scm.pds.common.compconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pds.common.util.PdsCompConfigUtil;
import kd.scm.pds.common.function.IGetValFunction;
import kd.scm.pds.common.testsupport.StandInTest;

class PdsCompConfigGetValHandlerTest extends StandInTest {

    @Test
    void getValReadsProjectValuesForListedBillsAndThePurchaserOfQuoteBills() {
        DynamicObject type = saved("pds_sourcetype", "number", "T1");
        DynamicObject creator = saved("bos_user", "number", "u1");
        DynamicObject project = saved("src_project", "sourcetype", type, "creator", creator);
        IGetValFunction fn = PdsCompConfigUtil.getFunction(PdsCompConfigUtil.getSpecialFields(),
                PdsCompConfigUtil.getSpecialBills());
        DynamicObject change = create("src_bidchange", "project", project);
        DynamicObject quote = create("tnd_quotebill", "project", project);

        assertEquals(String.valueOf(type.getPkValue()), fn.getVal(change, "sourcetype", "x"));
        // purchaser on src_bidchange returns the default x, while on tnd_quotebill it resolves to
        // the project creator's pk.
        assertEquals("x", fn.getVal(change, "purchaser", "x"));
        assertEquals(String.valueOf(creator.getPkValue()), fn.getVal(quote, "purchaser", "x"));
        // A bill without a project returns the default.
        assertEquals("x", fn.getVal(create("src_bidchange"), "sourcetype", "x"));
    }
}
