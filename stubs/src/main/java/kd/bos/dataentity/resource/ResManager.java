// Stand-in for the host platform: localized resource texts; returns the default (Chinese) text given by the caller.
package kd.bos.dataentity.resource;

public class ResManager {

    /**
     * resourceId, project and args are ignored, while the platform looks the text up by resource
     * id for the current language.
     */
    public static String loadKDString(String defaultText, String resourceId, String project, Object... args) {
        return defaultText;
    }
}
