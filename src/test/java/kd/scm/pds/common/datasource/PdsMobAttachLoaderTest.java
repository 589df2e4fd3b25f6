/*
 * Checks how attachment rules carry source-bill files onto the panels of a mobile form. The first
 * test builds source bills for one project value. It puts files on one bill's attachment panel and
 * on an entry field of another bill, configures rules for two target panels, and reads back what
 * PdsMobAttachLoader.load bound to the FormView. The second test covers two more rule kinds: rows
 * from a handler class named on a plug-in record, and a rule with no source object, which reads
 * the bill itself. It reads both through PdsDataSourceExecutor.executeAttachMerged, which groups
 * rows by target key.
 */
package kd.scm.pds.common.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.scm.pds.common.attach.IPdsAttachHandler;
import kd.scm.pds.common.attach.PdsAttachContext;
import kd.scm.pds.common.testsupport.StandInTest;

class PdsMobAttachLoaderTest extends StandInTest {

    /**
     * Builds an uploaded-file row with the same address as download and preview URL, so the
     * assertions can tell which of the two the loader rewrites.
     */
    static Map<String, Object> file(String name, String url) {
        Map<String, Object> m = new HashMap<>();
        m.put("name", name);
        m.put("url", url);
        m.put("previewurl", url);
        return m;
    }

    @Test
    void loadBindsPanelAndEntryFieldAttachmentsOfTheSourceBills() {
        // s1 and s2 are created with 7, the value the main bill below holds in project, the field
        // the rules join on as both sourcekey and mainkey.
        DynamicObject src = PdsDataSourceExecutorTest.entity("test_srcbill");
        DynamicObject s1 = PdsDataSourceExecutorTest.srcBill(7, "1");
        DynamicObject s2 = PdsDataSourceExecutorTest.srcBill(7, "2", "M1");
        PdsDataSourceExecutorTest.srcBill(8, "3");
        DynamicObject att = saved("bd_attachment", "name", "entry.pdf", "url", "http://h/k/tempfile/download.do?configKey=x");
        DynamicObject row = s2.getDynamicObjectCollection("billentry").get(0);
        // The entry attachment goes into the files field of s2's first billentry row, the field
        // the second rule names as srcattfield; save(s2) then persists it.
        row.getDynamicObjectCollection("files").addNew().set("fbasedataid", att);
        save(s2);
        // Both panel files belong to s1, so the panel rule must find s1 through the shared project
        // value, not through the entry rows of s2.
        AttachmentServiceHelper.upload("test_srcbill", s1.getPkValue(), "attachmentpanel",
                List.of(file("a.pdf", "http://h/attachment/download.do?path=a"), file("free.pdf", "http://h/kdedcba/b")));
        // The rules run in array order, which fixes the bound order: panel rows first, then the
        // entry row. The third rule names the same panel but is disabled, and the exact three-row
        // list asserted below shows it adds no duplicates.
        String rules = "[{\"attachenable\":true,\"atttype\":\"1\",\"srcpanelkey\":\"attachmentpanel\"},"
                + "{\"attachenable\":true,\"atttype\":\"2\",\"srcentrykey\":\"billentry\",\"srcattfield\":\"files\"},"
                + "{\"attachenable\":false,\"atttype\":\"1\",\"srcpanelkey\":\"attachmentpanel\"}]";
        // Config "1" has two targets: attpanel gets the rules above, and emptypanel gets an
        // enabled rule whose panel key no source bill uses, so it binds nothing.
        PdsDataSourceExecutorTest.config("1",
                new Object[] {"targettype", "2", "targetkey", "attpanel", "srcbizobject", src, "sourcekey", "project",
                        "mainkey", "project", "attach_json", rules},
                new Object[] {"targettype", "2", "targetkey", "emptypanel", "srcbizobject", src, "sourcekey", "project",
                        "mainkey", "project", "attach_json", "[{\"attachenable\":true,\"atttype\":\"1\",\"srcpanelkey\":\"none\"}]"});
        DynamicObject bill = save(create("test_mainbill", "project", 7L));
        FormView view = new FormView("test_mainbill");

        PdsMobAttachLoader.load(view, "test_mainbill", bill);

        List<Map<String, Object>> bound = ((AttachmentPanel) view.getControl("attpanel")).getAttachmentData();
        List<String> names = new ArrayList<>();
        for (Map<String, Object> m : bound) {
            names.add(m.get("name") + "|" + m.get("atttype") + "|" + m.get("targetkey"));
        }
        // Each bound row is tagged with its rule's atttype and with the key of the target panel it
        // landed on.
        assertEquals(List.of("a.pdf|1|attpanel", "free.pdf|1|attpanel", "entry.pdf|2|attpanel"), names);
        // The first panel file's URL comes back as getEncreptURL of the uploaded one, and its
        // preview URL is that same value with download.do replaced by preview.do.
        String url = AttachmentServiceHelper.getEncreptURL("http://h/attachment/download.do?path=a");
        assertEquals(url, bound.get(0).get("url"));
        assertEquals(url.replace("download.do", "preview.do"), bound.get(0).get("previewurl"));
        // The second panel file keeps its address unchanged.
        assertEquals("http://h/kdedcba/b", bound.get(1).get("url"));
        // Entry-field rows get an empty URL and carry instead the source field name and the
        // attachment's primary key under attPk.
        assertEquals("", bound.get(2).get("url"));
        assertEquals("files", bound.get(2).get("srcattfield"));
        assertEquals(att.getPkValue(), bound.get(2).get("attPk"));
        // Binding nothing does not hide a panel; emptypanel is hidden only when
        // PdsMobDataWriter.writeAttach receives an empty list.
        assertTrue(view.isVisible("emptypanel"));

        PdsMobDataWriter.writeAttach(view, "emptypanel", new ArrayList<>());
        assertFalse(view.isVisible("emptypanel"));
    }

    /**
     * Named by class on a pds_extplugin record. It returns one row whose keys attPkId and
     * createdate must come out renamed as attPk and createTime.
     */
    public static class Handler implements IPdsAttachHandler {
        @Override
        public List<Map<String, Object>> getAttachments(PdsAttachContext ctx) {
            Map<String, Object> m = new HashMap<>();
            m.put("name", "bill-" + ctx.getBillId());
            m.put("attPkId", 5L);
            m.put("createdate", "2024-01-01");
            return new ArrayList<>(List.of(m));
        }
    }

    @Test
    void attachPluginRowsAreNormalizedAndSameBillRulesNeedNoQuery() {
        DynamicObject plugin = saved("pds_extplugin", "number", "A", "pluginname", Handler.class.getName());
        PdsDataSourceExecutorTest.config("1",
                new Object[] {"targettype", "2", "targetkey", "byplugin", "extplugin", plugin},
                new Object[] {"targettype", "2", "targetkey", "self", "attach_json",
                        "[{\"attachenable\":\"1\",\"atttype\":\"1\",\"srcpanelkey\":\"attachmentpanel\"}]"});
        DynamicObject bill = save(create("test_mainbill", "project", 7L));
        AttachmentServiceHelper.upload("test_mainbill", bill.getPkValue(), "attachmentpanel", List.of(file("own.pdf", "u")));

        // The result maps each target key to its row list: byplugin holds the handler's rows and
        // self holds the bill's own panel files.
        Map<String, List<Map<String, Object>>> merged = PdsDataSourceExecutor.executeAttachMerged("test_mainbill", bill);

        Map<String, Object> row = merged.get("byplugin").get(0);
        assertEquals("bill-" + bill.getPkValue(), row.get("name"));
        assertEquals(5L, row.get("attPk"));
        assertEquals("2024-01-01", row.get("createTime"));
        assertEquals("byplugin", row.get("targetkey"));
        assertEquals("own.pdf", merged.get("self").get(0).get("name"));
        // execute, called with null as its third argument, reports the self target as filled from
        // the bill's own business object.
        assertEquals(PdsDataSourceResult.Source.BIZOBJECT,
                PdsDataSourceExecutor.execute("test_mainbill", bill, null).getSource("self"));
    }
}
