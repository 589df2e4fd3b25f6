// Stand-in for the host platform: the files a print job produced.
package kd.bos.print.core.service;

import java.util.ArrayList;
import java.util.List;

public class PrtAttach {

    private final List<AttachDetail> attachDetail = new ArrayList<>();

    public List<AttachDetail> getAttachDetail() {
        return attachDetail;
    }

    public static class AttachDetail {

        private final String fileName;
        private final String fileType;
        private final String filePath;

        public AttachDetail(String fileName, String fileType, String filePath) {
            this.fileName = fileName;
            this.fileType = fileType;
            this.filePath = filePath;
        }

        public String getFileName() {
            return fileName;
        }

        public String getFileType() {
            return fileType;
        }

        /** Path of the file in the attachment file service. */
        public String getFilePath() {
            return filePath;
        }
    }
}
