// Stand-in for the host platform: gives the attachment file service, which keeps files in a temp folder.
package kd.bos.fileservice;

import java.nio.file.Path;
import java.nio.file.Paths;

public class FileServiceFactory {

    private static volatile FileService attachmentFileService;

    public static FileService getAttachmentFileService() {
        if (attachmentFileService == null) {
            synchronized (FileServiceFactory.class) {
                if (attachmentFileService == null) {
                    String dir = System.getProperty("kd.standin.filedir");
                    Path root = dir != null ? Paths.get(dir)
                            : Paths.get(System.getProperty("java.io.tmpdir"), "kd-standin-files");
                    attachmentFileService = new FileService(root);
                }
            }
        }
        return attachmentFileService;
    }
}
