// Stand-in for the host platform: temporary files kept in the file service folder under "tempfile/", reachable by URL until they expire.
package kd.bos.cache;

import java.io.InputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.url.UrlService;

public class TempFileCache {

    private final Map<String, Long> expiries = new ConcurrentHashMap<>();

    /** Saves the stream as a temp file and returns its download URL, valid for timeoutSeconds. */
    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        String path = FileServiceFactory.getAttachmentFileService()
                .upload(new FileItem(name, "tempfile/" + UUID.randomUUID() + "/" + name, in));
        expiries.put(path, System.currentTimeMillis() + timeoutSeconds * 1000L);
        return UrlService.getDomainContextUrl() + "tempfile/download.do?configKey=tempfile&path=" + path;
    }

    /** Content of a temp file by its URL (or path); fails once it expired. */
    public InputStream getInputStream(String url) {
        String path = url.contains("path=") ? url.substring(url.indexOf("path=") + 5) : url;
        Long until = expiries.get(path);
        if (until != null && until < System.currentTimeMillis()) {
            expiries.remove(path);
            throw new IllegalStateException("temp file expired: " + url);
        }
        return FileServiceFactory.getAttachmentFileService().getInputStream(path);
    }
}
