/*
 * Tests the bid-document tool handler that prints a bid document to a PDF and attaches it to a row
 * of a parent form. The tool helper builds a parent view with two entry rows, then a child tool
 * view that points to that parent and holds the document, the file name and the current row. run
 * resolves the handlers registered under "doctool" and lets each one process a single shared
 * context, whose success flag and message the tests read. attachNames reads back the attachment
 * names stored on one parent row.
 */
package kd.scm.pds.common.biddoctool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.testsupport.StandInTest;

class PdsDocToolCreatePdfAttachTest extends StandInTest {

    private FormView parent;

    private FormView tool(DynamicObject bidDoc) {
        parent = new FormView("test_docparent");
        parent.getModel().createNewEntryRow("entryentity");
        parent.getModel().createNewEntryRow("entryentity");
        FormShowParameter p = new FormShowParameter();
        p.setFormId("test_doctool");
        p.setParentPageId(parent.getPageId());
        FormView tool = new FormView(p);
        tool.getModel().setValue("biddoc", bidDoc);
        tool.getModel().setValue("filename", "offer");
        // Row index 1 is the second of the two rows created above, so the tests can tell the
        // target row apart from row 0.
        tool.getModel().setValue("currentrow", 1);
        return tool;
    }

    /** Runs the handlers registered for the tool as the bid-document tool form does. */
    private static PdsDocToolContext run(FormView tool) {
        PdsDocToolContext ctx = new PdsDocToolContext();
        ctx.setView(tool);
        // Handlers come from the extension lookup rather than being built here, so each test must
        // register PdsDocToolCreatePdfAttach under "doctool" before calling run.
        List<IPdsDocToolHandler> handlers = ExtPluginFactory.getInstance().getExtPluginInstancesSingle("doctool", null);
        handlers.forEach(h -> h.process(ctx));
        return ctx;
    }

    private List<String> attachNames(int row) {
        return parent.getModel().getEntryRowEntity("entryentity", row).getDynamicObjectCollection("bidattach").stream()
                .map(a -> a.getString("fbasedataid.name")).toList();
    }

    @Test
    void printsTheBidDocumentAndLinksItToTheCurrentParentRow() {
        register("doctool", PdsDocToolCreatePdfAttach.class);
        // A print template numbered pds_biddocentryf7_prtpl and bound to the test_biddoc entity
        // must exist. The second test leaves it out to reach the missing-template failure.
        saved("bos_print_meta", "number", "pds_biddocentryf7_prtpl", "formid",
                saved("bos_entityobject", "number", "test_biddoc"));
        FormView tool = tool(saved("test_biddoc", "name", "Doc"));

        assertTrue(run(tool).isSucced());
        assertEquals(List.of(), attachNames(0));
        // The PDF name is the filename value plus ".pdf". It is attached only to row 1, the
        // currentrow, and exactly one bd_attachment record is saved.
        assertEquals(List.of("offer.pdf"), attachNames(1));
        assertEquals(1, QueryServiceHelper.query("bd_attachment", "id", null).size());
        // The parent entry is marked as updated and an action is sent to the parent page, so the
        // parent shows the new attachment.
        assertTrue(parent.getUpdatedKeys().contains("entryentity"));
        assertEquals(List.of(parent.getPageId()), tool.getSentActionPageIds());
    }

    @Test
    void failsWithAMessageWithoutDocumentOrTemplate() {
        register("doctool", PdsDocToolCreatePdfAttach.class);
        PdsDocToolContext noDoc = run(tool(null));
        PdsDocToolContext noTemplate = run(tool(saved("test_biddoc", "name", "Doc")));
        assertEquals(List.of(false, false), List.of(noDoc.isSucced(), noTemplate.isSucced()));
        // The two failures must produce different messages, so a missing document can be told
        // apart from a missing template.
        assertFalse(noDoc.getMessage().toString().equals(noTemplate.getMessage().toString()));
        // parent holds the view from the latest tool call, so this checks that the
        // missing-template failure left row 1 without attachments.
        assertEquals(List.of(), attachNames(1));
    }
}
