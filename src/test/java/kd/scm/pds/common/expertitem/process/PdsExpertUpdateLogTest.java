/*
 * Checks the `expertlog` ext plugin: an "audit" run writes one `src_expertupdatelog` row per
 * expert, and any other operation restores each expert's level from its newest log without writing
 * more logs.
 */
package kd.scm.pds.common.expertitem.process;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.testsupport.StandInTest;

class PdsExpertUpdateLogTest extends StandInTest {

    /**
     * Builds a plugin context holding the operation key and the expert rows, then runs every
     * plugin registered under "expertlog".
     */
    private static void run(String opKey, DynamicObject... experts) {
        ExtPluginContext ctx = new ExtPluginContext();
        ctx.setOperationKey(opKey);
        ctx.setRows(experts);
        ExtPluginFactory.executeExtplugin("expertlog", ctx, true, null);
    }

    @Test
    void auditLogsEachExpertAndOtherOperationsRestoreTheNewestLog() {
        register("expertlog", PdsExpertUpdateLog.class);
        DynamicObject a = saved("src_expert", "level", "L1", "evaluatedate", new Date(1000L));
        DynamicObject b = saved("src_expert", "level", "M1", "evaluatedate", new Date(1000L));
        run("audit", a, b);
        a.set("level", "L2");
        // The later evaluation date makes this second log, with level L2, the newest for `a`; with
        // `b`'s log, that makes three logs in total.
        a.set("evaluatedate", new Date(2000L));
        run("audit", a);
        DynamicObject[] logs = BusinessDataServiceHelper.load("src_expertupdatelog", "expert,level", null);
        assertEquals(3, logs.length);

        a.set("level", "changed");
        b.set("level", "changed");
        // Unaudit overwrites the in-memory "changed" levels with each expert's newest logged level
        // (L2 and M1), and the log count stays at 3.
        run("unaudit", a, b);
        assertEquals("L2", a.getString("level"));
        assertEquals("M1", b.getString("level"));
        assertEquals(3, BusinessDataServiceHelper.load("src_expertupdatelog", "expert", null).length);
    }
}
