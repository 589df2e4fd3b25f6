/*
 * Tests the automatic archive task end to end. An extension filter keeps src_placeonfile bills
 * with billstatus C, and a gather validator fails the bill named "bad". The Gather and Archive
 * handlers record each bill they handle in RAN. With batchnumber 2 and recordlog on, the task
 * should take the two oldest eligible bills, archive only the one that passes, and write one
 * operation log for the one that fails.
 */
package kd.scm.pds.common.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.task.PdsAutoTaskContext;
import kd.scm.pds.common.task.PdsAutoTaskHelper;
import kd.scm.pds.common.testsupport.StandInTest;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

class PdsAutoArchiveServiceTest extends StandInTest {

    /**
     * Static because the handlers are registered by class and instantiated elsewhere, so their
     * calls can only be observed through shared state; it is cleared after setup.
     */
    static final List<String> RAN = new ArrayList<>();

    /** Gather validator: fails bills named "bad". */
    public static class NameValidator implements ISrcValidator {
        @Override
        public void validate(SrcValidatorData data) {
            if ("bad".equals(data.getBillObj().getString("bidname"))) {
                getUnSuccedResult(data, "files missing");
            }
        }
    }

    public static class Gather implements IPdsFileHandler {
        @Override
        public void process(PdsFileContext ctx) {
            RAN.add("gather " + ctx.getBillObj().getString("billno"));
        }
    }

    public static class Archive implements IPdsFileHandler {
        @Override
        public void process(PdsFileContext ctx) {
            RAN.add("archive " + ctx.getBillObj().getString("billno"));
        }
    }

    private static void bill(String billno, String name, int day, String status, boolean archived) {
        // day counts days since the epoch: day 3 becomes 3 × 86400000 = 259200000 ms, so the bills
        // sort by day.
        saved("src_placeonfile", "billno", billno, "bidname", name, "billdate", new Date(day * 86400000L),
                "billstatus", status, "isarchived", archived);
    }

    @Test
    void archivesTheOldestFilteredBillsThatPassAndLogsTheFailures() {
        saved("pds_extfilter", "number", "src_placeonfile", "basedata", saved("bos_entityobject", "number",
                "src_placeonfile"), "condition_tag", "{\"filterRow\":[{\"fieldName\":\"billstatus\",\"value\":[\"C\"]}]}",
                "status", "C", "enable", "1");
        saved("pds_validatorconfig", "bizobject", saved("bos_entityobject", "number", "src_placeonfile"),
                "operation", "gather", "pluginname", NameValidator.class.getName(), "status", "C", "enable", "1");
        register("AutoArchive", PdsAutoArchiveService.class);
        register("IPdsFileGetData", Gather.class);
        register("IPdsFileArchive", Archive.class);
        // F1 is dropped by the billstatus C filter and F0 because it is already archived, which
        // leaves F2, F3 and F4 by date. A batch of 2 takes F2 and F3; F2 fails NameValidator so
        // neither handler runs for it, and F4 waits for a later batch.
        bill("F4", "ok", 4, "C", false);
        bill("F2", "bad", 2, "C", false);
        bill("F1", "ok", 1, "A", false);
        bill("F0", "ok", 0, "C", true);
        bill("F3", "ok", 3, "C", false);
        RAN.clear();

        PdsAutoTaskContext ctx = new PdsAutoTaskContext();
        ctx.setExtPluginNumber("AutoArchive");
        ctx.getParamMap().put("batchnumber", 2);
        ctx.getParamMap().put("recordlog", "true");
        PdsAutoTaskHelper.execute(ctx);

        assertEquals(List.of("gather F3", "archive F3"), RAN);
        List<DynamicObject> logs = QueryServiceHelper.query("pds_bizoperatelog", "opkey,entitykey,reason", null);
        // Exactly one log is expected, for F2, and its reason ends with the validator's message.
        assertEquals(1, logs.size());
        assertEquals(List.of("AutoArchive", "src_placeonfile", true), List.of(logs.get(0).getString("opkey"),
                logs.get(0).getString("entitykey"), logs.get(0).getString("reason").endsWith("files missing")));
    }
}
