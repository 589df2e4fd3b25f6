/*
 * Tests the facade's default filter-by-type and gather helpers, driven the way an app's
 * common-gather handler would drive them. For each scheme row, ByCatalogue sets the current row,
 * catalogue and entity on the shared context. It then builds the filter for the row's filter type
 * and calls the gather helper that the catalogue number selects. gather() registers it, saves the
 * scheme and the bill, and runs fileGather. The tests reload the saved archive rows, one per
 * scheme row in order, and compare attachment names. As the assertions show, filter type 1 targets
 * the bill itself, type 2 the test_comp records whose parentid is the bill id, type 3 a filter
 * plugin and type 4 a saved condition.
 */
package kd.scm.pds.common.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.archive.archive.PdsFileArchiveUpload;
import kd.scm.pds.common.archive.archive.PdsFileInitArchivePath;
import kd.scm.pds.common.archive.getdata.PdsFileInitContext;
import kd.scm.pds.common.extfilter.ExtFilterContext;
import kd.scm.pds.common.extfilter.IExtFilterPlugin;
import kd.scm.pds.common.testsupport.StandInTest;

/** The filter-type and gather defaults that PdsFileFacade names, driven by an app's common-gather handler. */
class PdsFileGatherDefaultsTest extends StandInTest {

    /** An app's common gather: per catalogue row, the filter by its type, then one gather by catalogue number. */
    public static class ByCatalogue implements IPdsFileHandler {
        @Override
        public void process(PdsFileContext ctx) {
            for (DynamicObject row : ctx.getFileObjectRows()) {
                String number = row.getString("filecatalogue.number");
                // The helpers read the current row, catalogue, entity and data from the context,
                // so all four are set before each call.
                ctx.setCurrentFileObj(row);
                ctx.setCurrentFileCatalogue(row.getDynamicObject("filecatalogue"));
                boolean onBill = "BILL".equals(number) || "REPORT".equals(number);
                // BILL and REPORT rows read the bill's own entity and all others read test_comp;
                // "REPORTS" is not equal to "REPORT", so that row reads test_comp even though it
                // is gathered as a report.
                ctx.setCurrentFileObjEntity(onBill ? ctx.getEntityId() : "test_comp");
                // Cleared for each row so that data loaded for the previous row is not reused.
                ctx.setCurrentFileDatas(null);
                PdsFileFacade.getQFilterByFilterType(ctx);
                // The helper is chosen by catalogue number: exact BILL first, then prefix TEXT,
                // then prefix REPORT, and anything else as entry attachments.
                if ("BILL".equals(number)) {
                    PdsFileFacade.billAttachGather(ctx);
                } else if (number.startsWith("TEXT")) {
                    PdsFileFacade.richtextAttachGather(ctx);
                } else if (number.startsWith("REPORT")) {
                    PdsFileFacade.reportAttachGather(ctx);
                } else {
                    PdsFileFacade.entryAttachGather(ctx);
                }
            }
            // Saved once after all rows so the tests can reload the archive record together with
            // its rows.
            SaveServiceHelper.save(new DynamicObject[] {ctx.getArchiveFileObj()});
        }
    }

    /** Filter plugin of an app: the bill's component records holding the agenda. */
    public static class Agenda implements IExtFilterPlugin<ExtFilterContext> {
        @Override
        public Map<String, Object> getQFilter(ExtFilterContext ctx) {
            // Returned under the key "qfilter": records of the bill named by paramMap's billid
            // whose content is exactly "agenda".
            return Map.of("qfilter", new QFilter("parentid", "=", String.valueOf(ctx.getParamMap().get("billid")))
                    .and("content", "=", "agenda"));
        }
    }

    private static DynamicObject row(DynamicObject scheme, String catalogue, String filterType, String attachKey) {
        DynamicObject row = scheme.getDynamicObjectCollection("entryentity").addNew();
        // Each call saves a new catalogue with the given number.
        row.set("filecatalogue", saved("pds_filecatalogue", "number", catalogue));
        row.set("filtertype", filterType);
        row.set("attachkey", attachKey);
        return row;
    }

    private static PdsFileContext gather(DynamicObject scheme, DynamicObject bill) {
        register("IPdsFileGetData", PdsFileInitContext.class);
        register("IPdsFileCommonGather", ByCatalogue.class);
        // Saving the scheme first gives it an id to set on the bill, and the bill is then saved so
        // that fileGather finds that scheme.
        bill.set("filescheme", save(scheme));
        save(bill);
        PdsFileContext ctx = new PdsFileContext();
        ctx.setBillObj(bill);
        PdsFileFacade.fileGather(ctx);
        return ctx;
    }

    private static List<DynamicObject> archiveRows(PdsFileContext ctx) {
        // Reloads from storage so the assertions see what was persisted, not the context's own
        // object.
        return BusinessDataServiceHelper.loadSingle(ctx.getArchiveFileObj().getPkValue(), "src_archivefile")
                .getDynamicObjectCollection("entryentity");
    }

    private static List<String> names(DynamicObject archiveRow) {
        List<String> names = new ArrayList<>();
        for (DynamicObject attach : archiveRow.getDynamicObjectCollection("fileattach")) {
            // Names are read through the attachment's basedata reference, in collection order.
            names.add(attach.getString("fbasedataid.name"));
        }
        return names;
    }

    @Test
    void gathersBillPanelRichTextAndEntryAttachmentsOfTheBillsOwnRecords() {
        RequestContext.getOrCreate().setTenantId("t1");
        DynamicObject scheme = create("pds_filescheme", "type", "1", "status", "C");
        row(scheme, "BILL", "1", null);
        row(scheme, "TEXT", "2", "content");
        row(scheme, "ENTRY", "2", "attach");
        DynamicObject bill = saved("src_placeonfile", "billno", "F1");
        long billId = bill.getLong("id");
        // Two panel files on the bill make up archive row 0 in upload order: plan.pdf, then
        // memo.pdf.
        AttachmentServiceHelper.upload("src_placeonfile", billId, "attachmentpanel",
                List.of(Map.of("uid", "p1", "name", "plan.pdf", "url", "/x/plan.pdf"),
                        Map.of("uid", "p2", "name", "memo.pdf", "url", "/x/memo.pdf")));
        // Belongs to the bill through parentid and supplies one rich text and one entry
        // attachment.
        DynamicObject comp = create("test_comp", "parentid", String.valueOf(billId), "content", "<p>minutes</p>");
        comp.getDynamicObjectCollection("entryentity").addNew().getDynamicObjectCollection("attach").addNew()
                .set("fbasedataid", saved("bd_attachment", "uid", "e1", "name", "quote.xlsx", "url", "/x/q.xlsx"));
        long compId = save(comp).getLong("id");
        // A record of another bill (parentid 999), which filter type 2 must leave out.
        saved("test_comp", "parentid", "999", "content", "other bill");

        PdsFileContext ctx = gather(scheme, bill);

        assertTrue(ctx.isSucced(), String.valueOf(ctx.getMessage()));
        List<DynamicObject> rows = archiveRows(ctx);
        assertEquals(List.of("plan.pdf", "memo.pdf"), names(rows.get(0)));
        // Rich text is saved as an .html file named entity_id_field, so compId 5 would give
        // test_comp_5_content.html.
        assertEquals(List.of("test_comp_" + compId + "_content.html"), names(rows.get(1)));
        assertEquals(List.of("quote.xlsx"), names(rows.get(2)));
        // Four in total: two panel files, one html file and one entry attachment.
        assertEquals(4, ctx.getAttachments().size());
    }

    @Test
    void everyPrintedRecordKeepsItsOwnPdf() {
        RequestContext.getOrCreate().setTenantId("t1");
        DynamicObject bill = saved("src_placeonfile", "billno", "F1");
        // Eight records under the bill, each of them to be printed.
        for (int i = 0; i < 8; i++) {
            saved("test_comp", "parentid", String.valueOf(bill.getLong("id")));
        }
        // File method SYS001 is set so that the later archive step is allowed to run.
        DynamicObject scheme = create("pds_filescheme", "type", "1", "status", "C", "filemethod",
                saved("pds_filemethod", "number", "SYS001"));
        // Catalogue REPORTS goes to the report helper but reads test_comp, so filter type 2 prints
        // each of the eight records.
        row(scheme, "REPORTS", "2", null).set("printtpl", "P1");
        PdsFileContext ctx = gather(scheme, bill);
        assertEquals(8, names(archiveRows(ctx).get(0)).size());

        register("IPdsFileArchive", PdsFileInitArchivePath.class);
        register("IPdsFileArchive", PdsFileArchiveUpload.class, 2);
        // Archiving twice must still leave eight distinct archived attachment ids, one per printed
        // record.
        PdsFileFacade.fileArchive(ctx);
        PdsFileFacade.fileArchive(ctx);
        assertTrue(ctx.isSucced(), String.valueOf(ctx.getMessage()));
        assertEquals(8, archiveRows(ctx).get(0).getDynamicObjectCollection("newfileattach").stream()
                .map(r -> r.getLong("fbasedataid_id")).distinct().count());
    }

    @Test
    void savedConditionPluginAndPrintCataloguesAndAMissingFilterScheme() {
        RequestContext.getOrCreate().setTenantId("t1");
        DynamicObject bill = saved("src_placeonfile", "billno", "F1");
        String parent = String.valueOf(bill.getLong("id"));
        long minutes = saved("test_comp", "parentid", parent, "content", "minutes of the meeting").getLong("id");
        long agenda = saved("test_comp", "parentid", parent, "content", "agenda").getLong("id");
        // Another bill's "minutes" record, which the saved condition alone would match; the result
        // must leave it out.
        saved("test_comp", "parentid", "999", "content", "minutes");
        // The saved condition: content like "minutes" on test_comp.
        DynamicObject condition = saved("pds_extfilter", "number", "F4", "basedata", saved("bos_entityobject",
                "number", "test_comp"), "condition_tag", "{\"filterRow\":[{\"fieldName\":\"content\",\"compareType\":"
                + "\"like\",\"value\":[\"minutes\"]}]}", "status", "C", "enable", "1");
        // The plugin filter: one enabled entry that names Agenda by class name.
        DynamicObject plugin = create("pds_extfilter", "number", "F3", "status", "C", "enable", "1");
        DynamicObject pluginRow = plugin.getDynamicObjectCollection("entryentity").addNew();
        pluginRow.set("pluginname", Agenda.class.getName());
        pluginRow.set("entryenable", true);
        save(plugin);
        // A print template for src_placeonfile; its id is what a REPORT row's printtpl holds.
        String tpl = saved("bos_print_meta", "number", "P", "formid", saved("bos_entityobject", "number",
                "src_placeonfile")).getString("id");
        DynamicObject scheme = create("pds_filescheme", "type", "1", "status", "C");
        // Rows in this order become archive rows 0, 1 and 2: condition (type 4), plugin (type 3),
        // and a print of the bill itself (type 1).
        row(scheme, "TEXT4", "4", "content").set("extfilter", condition);
        row(scheme, "TEXT3", "3", "content").set("extfilter", plugin);
        row(scheme, "REPORT", "1", null).set("printtpl", tpl);

        List<DynamicObject> rows = archiveRows(gather(scheme, bill));
        // Only this bill's own minutes record is expected, not bill 999's.
        assertEquals(List.of("test_comp_" + minutes + "_content.html"), names(rows.get(0)));
        assertEquals(List.of("test_comp_" + agenda + "_content.html"), names(rows.get(1)));
        assertTrue(names(rows.get(2)).get(0).endsWith(".pdf"));

        // A bare context whose type-4 row has no extfilter, so building the filter fails and sets
        // a message.
        PdsFileContext ctx = new PdsFileContext();
        ctx.setCurrentFileObj(row(create("pds_filescheme"), "TEXT4", "4", "content"));
        PdsFileFacade.getQFilterByFilterType(ctx);
        assertEquals(false, ctx.isSucced());
        assertTrue(ctx.getMessage().length() > 0);
    }
}
