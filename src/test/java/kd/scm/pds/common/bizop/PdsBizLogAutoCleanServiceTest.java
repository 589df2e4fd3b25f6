/*
 * Tests that an auto-task run of the AutoTask extension plugin deletes business operation logs
 * older than the configured number of days. The plugin record is saved with its class name and
 * three parameter rows: days kept, log entity and date field. PdsAutoTaskHelper.execute then runs
 * the plugin by its number, and the logs that remain are queried in createtime order.
 */
package kd.scm.pds.common.bizop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.task.PdsAutoTaskContext;
import kd.scm.pds.common.task.PdsAutoTaskHelper;
import kd.scm.pds.common.testsupport.StandInTest;

class PdsBizLogAutoCleanServiceTest extends StandInTest {

    private static final long DAY = 24L * 3600 * 1000;

    @Test
    void deletesLogsOlderThanTheKeptDaysInBatchesAndLogsTheCleanUp() {
        DynamicObject plugin = create("pds_extplugin", "number", "AutoTask", "pluginname",
                PdsBizLogAutoCleanService.class.getName(), "order", 1, "status", "C", "enable", "1");
        String[][] params = {{"bizlogRemainDays", "30"}, {"bizlogEntityName", "pds_bizoperatelog"},
                {"bizlogDateFieldName", "createtime"}};
        for (String[] p : params) {
            DynamicObject row = plugin.getDynamicObjectCollection("entryentity_para").addNew();
            row.set("parameter", saved("pds_extdata", "number", p[0]));
            row.set("paramvalue", p[1]);
        }
        save(plugin);
        long now = System.currentTimeMillis();
        DynamicObject[] logs = new DynamicObject[1002];
        for (int i = 0; i < logs.length; i++) {
            // Log 0 is 29 days old and stays. The other 1001 logs are 31 days old, past the 30
            // kept days, which is more than a thousand rows to remove.
            logs[i] = create("pds_bizoperatelog", "opkey", i == 0 ? "recent" : "old", "createtime",
                    new Date(now - (i == 0 ? 29 : 31) * DAY));
        }
        SaveServiceHelper.save(logs);

        PdsAutoTaskContext ctx = new PdsAutoTaskContext();
        ctx.setExtPluginNumber("AutoTask");
        PdsAutoTaskHelper.execute(ctx);

        List<DynamicObject> left = QueryServiceHelper.query("pds_bizoperatelog", "opkey,reason", null, "createtime");
        // Only the recent log survives, plus one new log with opkey AutoCleanBizLog. That new log
        // is the newest, so it sorts second.
        assertEquals(List.of("recent", "AutoCleanBizLog"), left.stream().map(r -> r.getString("opkey")).toList());
        // The reason of the clean-up log must carry the deleted count, 1001.
        assertTrue(left.get(1).getString("reason").contains("1001"), left.get(1).getString("reason"));
    }
}
