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
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.archive.getdata.PdsFileInitContext;
import kd.scm.pds.common.testsupport.StandInTest;

/** The filter-type and gather defaults that PdsFileFacade names, driven by an app's common-gather handler. */
class PdsFileGatherDefaultsTest extends StandInTest {

    /** An app's common gather: per catalogue row, the filter by its type, then one gather by catalogue number. */
    public static class ByCatalogue implements IPdsFileHandler {
        @Override
        public void process(PdsFileContext ctx) {
            for (DynamicObject row : ctx.getFileObjectRows()) {
                String number = row.getString("filecatalogue.number");
                ctx.setCurrentFileObj(row);
                ctx.setCurrentFileCatalogue(row.getDynamicObject("filecatalogue"));
                ctx.setCurrentFileObjEntity("BILL".equals(number) ? ctx.getEntityId() : "a11_comp");
                ctx.setCurrentFileDatas(null);
                PdsFileFacade.getQFilterByFilterType(ctx);
                if ("BILL".equals(number)) {
                    PdsFileFacade.billAttachGather(ctx);
                } else if ("TEXT".equals(number)) {
                    PdsFileFacade.richtextAttachGather(ctx);
                } else {
                    PdsFileFacade.entryAttachGather(ctx);
                }
            }
            SaveServiceHelper.save(new DynamicObject[] {ctx.getArchiveFileObj()});
        }
    }

    private static void row(DynamicObject scheme, String catalogue, String filterType, String attachKey) {
        DynamicObject row = scheme.getDynamicObjectCollection("entryentity").addNew();
        row.set("filecatalogue", saved("pds_filecatalogue", "number", catalogue));
        row.set("filtertype", filterType);
        row.set("attachkey", attachKey);
    }

    private static List<String> names(DynamicObject archiveRow) {
        List<String> names = new ArrayList<>();
        for (DynamicObject attach : archiveRow.getDynamicObjectCollection("fileattach")) {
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
        save(scheme);
        DynamicObject bill = saved("src_placeonfile", "billno", "F1", "filescheme", scheme.getPkValue());
        long billId = bill.getLong("id");
        AttachmentServiceHelper.upload("src_placeonfile", billId, "attachmentpanel",
                List.of(Map.of("uid", "p1", "name", "plan.pdf", "url", "/x/plan.pdf"),
                        Map.of("uid", "p2", "name", "memo.pdf", "url", "/x/memo.pdf")));
        DynamicObject comp = create("a11_comp", "parentid", String.valueOf(billId), "content", "<p>minutes</p>");
        comp.getDynamicObjectCollection("entryentity").addNew().getDynamicObjectCollection("attach").addNew()
                .set("fbasedataid", saved("bd_attachment", "uid", "e1", "name", "quote.xlsx", "url", "/x/q.xlsx"));
        long compId = save(comp).getLong("id");
        saved("a11_comp", "parentid", "999", "content", "other bill");
        for (Class<?> c : new Class<?>[] {PdsFileInitContext.class, ByCatalogue.class}) {
            saved("pds_extplugin", "number", c == ByCatalogue.class ? "IPdsFileCommonGather" : "IPdsFileGetData",
                    "pluginname", c.getName(), "order", 1, "status", "C", "enable", "1");
        }

        PdsFileContext ctx = new PdsFileContext();
        ctx.setBillObj(bill);
        PdsFileFacade.fileGather(ctx);

        assertTrue(ctx.isSucced(), String.valueOf(ctx.getMessage()));
        List<DynamicObject> rows = BusinessDataServiceHelper.loadSingle(ctx.getArchiveFileObj().getPkValue(),
                "src_archivefile").getDynamicObjectCollection("entryentity");
        assertEquals(List.of("plan.pdf", "memo.pdf"), names(rows.get(0)));
        assertEquals(List.of("a11_comp_" + compId + "_content.html"), names(rows.get(1)));
        assertEquals(List.of("quote.xlsx"), names(rows.get(2)));
        assertEquals(4, ctx.getAttachments().size());
    }
}
