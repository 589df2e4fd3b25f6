/*
 * Tests the batch attachment zip and the single-file download. Each purchase-list line gets one
 * uploaded file, referenced by a "bd_attachment" row in its "purlistentry_fj" entry.
 * buildAttachDirList turns the lines into folders, and buildDownloadTempUrl zips them into the
 * temp file cache, from which the test reads the zip back. The second test checks that
 * ExportAndDownloadUtil.download opens a temp URL for a local file, deletes the file and reports a
 * missing path in its message.
 */
package kd.scm.pds.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.BatchDownloadRequest;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.mvc.form.FormView;
import kd.scm.pds.common.testsupport.StandInTest;

/** Batch attachment download and file download (AttachBatchDownloadUtils, ExportAndDownloadUtil). */
class AttachBatchDownloadUtilsTest extends StandInTest {

    /**
     * Uploads the content under "att/<billNo>/<fileName>" and links it to a new line whose
     * "purlist" is the given parent; the line itself is never saved.
     */
    private static DynamicObject line(DynamicObject purlist, String billNo, String fileName, String content) {
        String path = FileServiceFactory.getAttachmentFileService().upload(new FileItem(fileName, "att/" + billNo + "/"
                + fileName, new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8))));
        DynamicObject attach = saved("bd_attachment", "name", fileName, "url", path);
        DynamicObject row = create("src_purlistf7", "billno", billNo, "purlist", purlist);
        row.getDynamicObjectCollection("purlistentry_fj").addNew().set("fbasedataid", attach);
        return row;
    }

    @Test
    void firstLineOfEachPurlistGivesOneFolderInTheZip() throws Exception {
        DynamicObject p1 = saved("src_purlistf7", "billno", "P1");
        DynamicObject p2 = saved("src_purlistf7", "billno", "P2");
        DynamicObjectCollection rows = new DynamicObjectCollection();
        // L1 and L2 share parent p1, while L3 belongs to p2.
        rows.add(line(p1, "L1", "a.txt", "A"));
        rows.add(line(p1, "L2", "b.txt", "B"));
        rows.add(line(p2, "L3", "c.txt", "C"));

        // Two folders, not three: only the first line of each parent, L1 and L3, contributes, so
        // L2's b.txt is left out.
        List<BatchDownloadRequest.Dir> dirs = AttachBatchDownloadUtils.buildAttachDirList(rows, "purlistentry_fj", "billno");
        assertEquals(2, dirs.size());
        String url = AttachBatchDownloadUtils.buildDownloadTempUrl("all.zip", dirs, 60);

        List<String> entries = new ArrayList<>();
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
                ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                // A folder entry is recorded by its name alone, and a file entry as
                // "name=content", so one list shows both the layout and the bytes.
                entries.add(e.getName() + (e.isDirectory() ? "" : "=" + new String(zip.readAllBytes(), StandardCharsets.UTF_8)));
            }
        }
        // Folder names come from each line's "billno", the field named in the call above.
        assertEquals(List.of("L1/", "L1/a.txt=A", "L3/", "L3/c.txt=C"), entries);
    }

    @Test
    void downloadOpensTheTempUrlDeletesTheFileAndNamesTheAddressOnFailure(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("export.xlsx"), "data");
        FormView view = new FormView("src_purlist_stand");
        // After the call the view holds one opened URL, the local file is gone and the URL still
        // serves its bytes.
        ExportAndDownloadUtil.download(view, file.toString(), "export.xlsx");

        assertEquals(1, view.getOpenedUrls().size());
        assertFalse(Files.exists(file));
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(view.getOpenedUrls().get(0))) {
            assertEquals("data", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        String missing = dir.resolve("gone.xlsx").toString();
        // The message wraps the full missing path: "从" + path + "地址下载文件失败。".
        Exception e = assertThrows(Exception.class, () -> ExportAndDownloadUtil.download(view, missing, "gone.xlsx"));
        assertEquals("从" + missing + "地址下载文件失败。", e.getMessage());
    }
}
