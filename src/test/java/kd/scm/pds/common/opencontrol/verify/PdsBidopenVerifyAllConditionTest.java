/*
 * Checks that the open-all verify condition runs the validators configured for each bill named in
 * the context's component keys, and gathers one message line per failing bill, led by its bill
 * number and bid name. Each key is a bill id, an underscore and a digit; the test binds suffix 1
 * to the aptitude-audit bill and 3 to the compare bill. Validators come from pds_validatorconfig
 * rows keyed by bill object and operation, so only the aptopen and bizopen pairs get one.
 */
package kd.scm.pds.common.opencontrol.verify;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.LinkedHashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.testsupport.StandInTest;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

class PdsBidopenVerifyAllConditionTest extends StandInTest {

    /** Fails bills whose bid name starts with "bad". */
    public static class NameValidator implements ISrcValidator {
        @Override
        public void validate(SrcValidatorData data) {
            if (data.getBillObj().getString("bidname").startsWith("bad")) {
                getUnSuccedResult(data, "not ready");
            }
        }
    }

    @Test
    void listsEveryFailingBillOfTheOpenTypes() {
        // Each pair is an entity number and the operation under which its validator row is stored.
        for (String[] cfg : new String[][] {{"src_aptitudeaudit", "aptopen"}, {"src_compare", "bizopen"}}) {
            saved("pds_validatorconfig", "bizobject", saved("bos_entityobject", "number", cfg[0]), "operation", cfg[1],
                    "pluginname", NameValidator.class.getName(), "status", "C", "enable", "1", "remark", "");
        }
        register("openall", PdsBidopenVerifyAllCondition.class);
        long apt = saved("src_aptitudeaudit", "billno", "A1", "bidname", "bad apt").getLong("id");
        long okApt = saved("src_aptitudeaudit", "billno", "A2", "bidname", "good").getLong("id");
        long biz = saved("src_compare", "billno", "C1", "bidname", "bad biz").getLong("id");
        long tec = saved("src_bidassess", "billno", "T1", "bidname", "bad tec").getLong("id");

        ExtPluginContext ctx = new ExtPluginContext();
        // The LinkedHashSet keeps key order, which sets the message order: A1, then C1.
        ctx.setCompKeys(new LinkedHashSet<>(List.of(apt + "_1", okApt + "_1", tec + "_2", biz + "_3", biz + "_9")));
        ExtPluginFactory.executeExtplugin("openall", ctx, true, null);

        String[] lines = ctx.getMessage().toString().split("\n");
        // Only two lines are expected: the good bill passes, the src_bidassess bill has no
        // validator row, and the key with suffix 9 adds no second C1 line.
        assertEquals(2, lines.length);
        assertEquals(true, lines[0].startsWith("A1 bad apt: ") && lines[0].contains("not ready"));
        assertEquals(true, lines[1].startsWith("C1 bad biz: "));
    }
}
