// Stand-in for the host platform: attachment-panel records (maps) kept in memory per bill and panel key.
package kd.bos.servicehelper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AttachmentServiceHelper {

    private static final Map<String, List<Map<String, Object>>> PANELS = new ConcurrentHashMap<>();

    private static String key(String formId, Object pk, String panelKey) {
        return formId + "|" + pk + "|" + panelKey;
    }

    /** Adds the attachments to the bill's panel; an attachment with an uid already there replaces it. */
    public static void upload(String formId, Object pk, String panelKey, List<Map<String, Object>> attachments) {
        List<Map<String, Object>> stored = PANELS.computeIfAbsent(key(formId, pk, panelKey), k -> new ArrayList<>());
        synchronized (stored) {
            for (Map<String, Object> attachment : attachments) {
                Object uid = attachment.get("uid");
                if (uid != null) {
                    stored.removeIf(m -> uid.equals(m.get("uid")));
                }
                Map<String, Object> copy = new HashMap<>(attachment);
                copy.put("billPkId", String.valueOf(pk));
                copy.put("entityNum", formId);
                copy.put("attachKey", panelKey);
                stored.add(copy);
            }
        }
    }

    /** Copies of the attachments on the bill's panel, in upload order. */
    public static List<Map<String, Object>> getAttachments(String formId, Object pk, String panelKey) {
        List<Map<String, Object>> stored = PANELS.get(key(formId, pk, panelKey));
        List<Map<String, Object>> result = new ArrayList<>();
        if (stored != null) {
            synchronized (stored) {
                for (Map<String, Object> m : stored) {
                    result.add(new HashMap<>(m));
                }
            }
        }
        return result;
    }

    /** The URL with a signature parameter computed from it. */
    public static String getEncreptURL(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(url.getBytes(StandardCharsets.UTF_8));
            StringBuilder sign = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                sign.append(String.format("%02x", digest[i]));
            }
            return url + (url.contains("?") ? "&" : "?") + "kdsign=" + sign;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void clear() {
        PANELS.clear();
    }
}
