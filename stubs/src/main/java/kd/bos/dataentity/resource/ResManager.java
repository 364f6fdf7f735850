// Stand-in for the host platform: resource texts (the default text is the text).
package kd.bos.dataentity.resource;

public class ResManager {

    /**
     * Returns text as given, where the platform looks it up by resourceId.
     */
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return text;
    }
}
