/*
 * Tests the file facade's gather and archive runs. bill() saves a file method, a one-row scheme
 * that uses it, catalogue C01 and bill F1. Each handler class below is registered for a stage with
 * an order number. AddFile, Fail and Save log to RAN so the assertions can check which stages ran
 * and in what order. The gather tests check the scheme link and the archive record, and the
 * archive tests check the uploaded copy, its path and the bill's isarchived flag.
 */
package kd.scm.pds.common.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;
import kd.scm.pds.common.archive.archive.PdsFileArchiveUpload;
import kd.scm.pds.common.archive.archive.PdsFileInitArchivePath;
import kd.scm.pds.common.archive.getdata.PdsFileInitContext;
import kd.scm.pds.common.testsupport.StandInTest;

class PdsFileFacadeTest extends StandInTest {

    static final List<String> RAN = new ArrayList<>();

    /** Common gather: adds one archive row holding the bill's test attachment. */
    public static class AddFile implements IPdsFileHandler {
        @Override
        public void process(PdsFileContext ctx) {
            // getFileObjectRows has one entry per scheme row, so the single row from bill() gives
            // "common:1".
            RAN.add("common:" + ctx.getFileObjectRows().size());
            DynamicObject row = ctx.getArchiveFileObj().getDynamicObjectCollection("entryentity").addNew();
            // Takes the first saved catalogue and attachment, so each test must save at least one
            // of each before gathering.
            row.set("filecatalogue", BusinessDataServiceHelper.load("pds_filecatalogue", "id", null)[0]);
            row.getDynamicObjectCollection("fileattach").addNew().set("fbasedataid",
                    BusinessDataServiceHelper.load("bd_attachment", "id", null)[0]);
        }
    }

    public static class Fail implements IPdsFileHandler {
        @Override
        public void process(PdsFileContext ctx) {
            RAN.add("fail");
            // Marks the run as failed, after which the test expects no later stage to log.
            ctx.setSucced(false);
        }
    }

    public static class Save implements IPdsFileHandler {
        @Override
        public void process(PdsFileContext ctx) {
            RAN.add("save");
            // Persists the archive object; without it the loadSingle checks below would find no
            // record.
            kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {ctx.getArchiveFileObj()});
        }
    }

    private DynamicObject bill(String method) {
        long methodId = saved("pds_filemethod", "number", method).getLong("id");
        // Gather finds this scheme for the bill; the no-scheme test shows that the run fails when
        // none exists.
        DynamicObject scheme = create("pds_filescheme", "type", "1", "filemethod", methodId, "status", "C");
        scheme.getDynamicObjectCollection("entryentity").addNew().set("filtertype", "1");
        save(scheme);
        saved("pds_filecatalogue", "number", "C01");
        return saved("src_placeonfile", "billno", "F1");
    }

    private static PdsFileContext context(DynamicObject bill) {
        PdsFileContext ctx = new PdsFileContext();
        ctx.setBillObj(bill);
        return ctx;
    }

    @Test
    void gatherMatchesTheSchemeCreatesTheArchiveAndRunsTheStagesUntilAFailure() {
        DynamicObject bill = bill("SYS001");
        // The last argument orders handlers within a stage, as the archive test's 1 and 2 show.
        register("IPdsFileGetData", PdsFileInitContext.class, 1);
        register("IPdsFileCommonGather", AddFile.class, 1);
        register("IPdsFileSaveResult", Save.class, 1);
        saved("bd_attachment", "uid", "u1", "name", "a.txt", "url", "/x/a.txt");
        RAN.clear();

        PdsFileContext ctx = context(bill);
        PdsFileFacade.fileGather(ctx);
        assertTrue(ctx.isSucced());
        // No special gather is registered yet, so only the common gather and save stages log.
        assertEquals(List.of("common:1", "save"), RAN);
        long schemeId = ctx.getFileSchemeId();
        // Gather writes the chosen scheme back onto the bill.
        assertEquals(schemeId, BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "src_placeonfile")
                .getLong("filescheme.id"));
        DynamicObject archive = BusinessDataServiceHelper.loadSingle(ctx.getArchiveFileObj().getPkValue(),
                "src_archivefile");
        // The archive record points at its bill through the bill's pk as a string.
        assertEquals(String.valueOf(bill.getPkValue()), archive.getString("parentid"));
        assertEquals(1, archive.getDynamicObjectCollection("entryentity").size());

        // Adding a failing special gather stops the run there: RAN ends at "fail" and no "save"
        // follows.
        register("IPdsFileSpecialGather", Fail.class, 1);
        RAN.clear();
        // A new context is used so that state from the first run does not carry over.
        PdsFileFacade.fileGatherUnsave(context(bill));
        assertEquals(List.of("common:1", "fail"), RAN);
    }

    @Test
    void gatherFailsWithoutAMatchingScheme() {
        register("IPdsFileGetData", PdsFileInitContext.class, 1);
        PdsFileContext ctx = context(saved("src_placeonfile", "billno", "F2"));
        // No pds_filescheme exists here, so gather fails and explains why in its message.
        PdsFileFacade.fileGather(ctx);
        assertFalse(ctx.isSucced());
        assertFalse(ctx.getMessage().isEmpty());
    }

    @Test
    void archiveUploadsTheGatheredFilesUnderTheBillPath() throws Exception {
        DynamicObject bill = bill("SYS001");
        // The tenant and account ids go into the archive path, which must therefore start with
        // "t1/a1/".
        RequestContext.getOrCreate().setTenantId("t1");
        RequestContext.get().setAccountId("a1");
        FileService files = FileServiceFactory.getAttachmentFileService();
        // The source file is actually uploaded so the archive step has bytes to copy, and its full
        // URL is stored on the attachment.
        String path = files.upload(new FileItem("a.txt", "/tmp/a.txt",
                new ByteArrayInputStream("data".getBytes(StandardCharsets.UTF_8))));
        saved("bd_attachment", "uid", "u1", "name", "a.txt", "url", UrlService.getAttachmentFullUrl(path));
        register("IPdsFileGetData", PdsFileInitContext.class, 1);
        register("IPdsFileCommonGather", AddFile.class, 1);
        register("IPdsFileSaveResult", Save.class, 1);
        register("IPdsFileArchive", PdsFileInitArchivePath.class, 1);
        // Path setup runs before upload (order 1, then 2) because the upload writes under
        // ctx.getPath().
        register("IPdsFileArchive", PdsFileArchiveUpload.class, 2);

        PdsFileContext ctx = context(bill);
        PdsFileFacade.fileGather(ctx);
        PdsFileFacade.fileArchive(ctx);

        assertTrue(ctx.isSucced(), String.valueOf(ctx.getMessage()));
        assertTrue(ctx.getPath().startsWith("t1/a1/") && ctx.getPath().endsWith("/src/src_placeonfile/" + bill.getPkValue()));
        DynamicObject archived = BusinessDataServiceHelper.loadSingle(ctx.getArchiveFileObj().getPkValue(),
                "src_archivefile").getDynamicObjectCollection("entryentity").get(0)
                .getDynamicObjectCollection("newfileattach").get(0).getDynamicObject("fbasedataid");
        // The archived copy is a new attachment whose uid is the source uid plus "_new".
        assertEquals("u1_new", archived.getString("uid"));
        String url = archived.getString("url").replace(UrlService.getAttachmentPrefixUrl(), "");
        // The stored URL is the path, then the catalogue number, then the file name:
        // …/src/src_placeonfile/<billId>/C01/a.txt.
        assertTrue(url.endsWith(ctx.getPath() + "/C01/a.txt"), url);
        // Reads the copied bytes back to check the content, not just the record.
        assertEquals("data", new String(files.getInputStream(url).readAllBytes(), StandardCharsets.UTF_8));
        assertTrue(BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "src_placeonfile").getBoolean("isarchived"));
    }

    @Test
    void archiveRefusesOtherFileMethods() {
        // Same setup but with file method OTHER: archiving fails and the bill stays unarchived.
        DynamicObject bill = bill("OTHER");
        register("IPdsFileGetData", PdsFileInitContext.class, 1);
        register("IPdsFileArchive", PdsFileArchiveUpload.class, 1);
        PdsFileContext ctx = context(bill);
        PdsFileFacade.fileGather(ctx);
        PdsFileFacade.fileArchive(ctx);
        assertFalse(ctx.isSucced());
        assertFalse(BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "src_placeonfile").getBoolean("isarchived"));
    }
}
