/*
 * Checks that bills and their components are printed to PDF attachments on the form's attachment
 * panel, using each entity's most recently modified print template. It also covers how a page
 * opens the PDF maker, or shows only a tip when it has no rows. A second test covers batch
 * printing, which either attaches files to a named panel or returns field attachments keyed by
 * bill and template.
 */
package kd.scm.pds.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.bill.BillView;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.testsupport.StandInTest;

class PdsReportUtilsTest extends StandInTest {

    /**
     * Saves an entity object and a print template for it, with modifytime set to the given
     * milliseconds. The tests pass 1000 or 2000 so that one template of the same entity is clearly
     * the newer.
     */
    private static DynamicObject printTemplate(String entity, String number, long modified) {
        DynamicObject form = saved("bos_entityobject", "number", entity);
        return saved("bos_print_meta", "number", number, "formid", form, "modifytime", new Date(modified));
    }

    @Test
    void billAndComponentsArePrintedToPanelAttachments() throws Exception {
        // src_project gets two templates (1000 and 2000 ms) and the component entity gets one, so
        // the bill's print must choose the one modified at 2000.
        printTemplate("src_project", "old", 1000L);
        DynamicObject newest = printTemplate("src_project", "new", 2000L);
        printTemplate("src_project_man", "comp", 1000L);
        DynamicObject tpl = create("pds_tplconfig", "number", "T");
        tpl.getDynamicObjectCollection("compentry").addNew().set("bizobject", "src_project_man");
        DynamicObject bill = saved("src_project", "name", "Pumps", "template", save(tpl));
        // The template's component entry names src_project_man, and this call saves that
        // component's data under the bill so createCompPdfAttach has something to print.
        TemplateUtil.createCompData("src_project", bill.getLong("id"), "src_project_man");

        BillView view = new BillView("src_project");
        ExtPluginContext context = new ExtPluginContext();
        context.setView(view);
        context.setBillObj(bill);
        context.getParamMap().put("filename", "offer");
        PdsReportUtils.createBillPdfAttach(context);
        Thread.sleep(2); // the attachment uid is the build time in ms: a same-ms upload replaces the first
        PdsReportUtils.createCompPdfAttach(context);

        List<Map<String, Object>> files = AttachmentServiceHelper.getAttachments("src_project", bill.getPkValue(),
                "attachmentpanel");
        assertEquals(2, files.size());
        // The first attachment is named from the entity and primary key, and it is the one printed
        // with the newer src_project template. The second takes its name from the filename
        // parameter.
        assertEquals("src_project_" + bill.getPkValue() + ".pdf", files.get(0).get("name"));
        assertEquals("offer.pdf", files.get(1).get("name"));
        assertTrue(((Number) files.get(0).get("size")).intValue() > 0);
        String printed = new String(FileServiceFactory.getAttachmentFileService()
                .getInputStream((String) files.get(0).get("url")).readAllBytes(), StandardCharsets.US_ASCII);
        // The trailing space keeps a longer id that merely starts with the same digits from
        // matching.
        assertTrue(printed.contains("template " + newest.getPkValue() + " "), printed);
        // The panel key is among the view's updated keys, so the page shows the new files.
        assertTrue(view.getUpdatedKeys().contains("attachmentpanel"));

        // The bill's own page opens the PDF maker on its entity; a component page without entry rows only gets a tip.
        PdsReportUtils.openCreatePdf(view, false, null);
        assertEquals(Arrays.asList("pds_print_pdf", "src_project"), Arrays.asList(view.getShownForms().get(0).getFormId(),
                view.getShownForms().get(0).getCustomParams().get("entityname")));
        FormShowParameter compParam = new FormShowParameter();
        compParam.setFormId("src_project_man");
        view.showForm(compParam);
        // The child page is found by the page id of the parameter just shown, so the next call
        // acts on the component page rather than the bill page.
        FormView comp = (FormView) view.getView(compParam.getPageId());
        PdsReportUtils.openCreatePdf(comp, true, "entryentity");
        assertTrue(comp.getShownForms().isEmpty());
        assertEquals("tip", comp.getNotices().get(0).kind());
    }

    /**
     * Given null templates and a panel key, the print goes to that panel. Given template ids and
     * no panel, it comes back as field attachments.
     */
    @Test
    void printAttachmentsGoToTheNamedPanelOrToFieldAttachments() {
        String tplId = printTemplate("src_project", "P", 1000L).getString("id");
        DynamicObject bill = saved("src_project", "name", "B");
        List<Long> ids = Arrays.asList(bill.getLong("id"));

        PdsReportUtils.getPrintAttachments("src_project", ids, null, "bidpanel");
        assertEquals(1, AttachmentServiceHelper.getAttachments("src_project", bill.getPkValue(), "bidpanel").size());

        List<Map<String, Object>> fieldFiles = PdsReportUtils.getPrintAttachments("src_project", ids,
                Arrays.asList(tplId), null);
        assertEquals(1, fieldFiles.size());
        assertEquals(String.valueOf(bill.getPkValue()), fieldFiles.get(0).get("billPkId"));
        // The stored attachment's pageid joins the bill key and the template id with an
        // underscore, so each bill and template pair has its own record.
        assertTrue(QueryServiceHelper.exists("bd_attachment",
                new QFilter("pageid", "=", bill.getPkValue() + "_" + tplId).toArray()));
    }
}
