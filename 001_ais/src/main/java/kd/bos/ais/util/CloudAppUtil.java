/*
 * isEnabledReport is true only when the enable property equals exactly "true"; reportData posts
 * JSON to the URL held in the report property.
 */
package kd.bos.ais.util;

import java.io.IOException;

public class CloudAppUtil {

    public static void reportData(String json) throws IOException {
        AisUtil.postJson(System.getProperty("ais.behavior.report.url"), json);
    }

    public static boolean isEnabledReport() {
        return "true".equals(System.getProperty("ais.behavior.report.enable"));
    }
}
