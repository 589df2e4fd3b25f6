// Stand-in for the host platform: the server address and attachment URLs built from it.
package kd.bos.url;

public class UrlService {

    /**
     * Fixed in this stub; the platform reads it from server configuration.
     */
    private static volatile String domainContextUrl = "http://127.0.0.1:8080/ierp/";

    public static String getDomainContextUrl() {
        return domainContextUrl;
    }

    /** Prefix of attachment download URLs; the file service path follows it. */
    public static String getAttachmentPrefixUrl() {
        return domainContextUrl + "attachment/download.do?path=";
    }

    public static String getAttachmentFullUrl(String path) {
        if (path == null || path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        return getAttachmentPrefixUrl() + (path.startsWith("/") ? path : "/" + path);
    }
}
