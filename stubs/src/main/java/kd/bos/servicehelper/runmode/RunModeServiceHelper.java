// Stand-in for the host platform: the run mode's blacklisted clouds and apps (id -> number), set by the host.
package kd.bos.servicehelper.runmode;

import java.util.HashMap;
import java.util.Map;

public class RunModeServiceHelper {

    private static volatile Map<String, String> appBlacklist = new HashMap<>();
    private static volatile Map<String, String> cloudBlacklist = new HashMap<>();

    public static Map<String, String> getAppBlacklist() {
        return appBlacklist;
    }

    public static void setAppBlacklist(Map<String, String> blacklist) {
        appBlacklist = blacklist;
    }

    public static Map<String, String> getCloudBlacklist() {
        return cloudBlacklist;
    }

    public static void setCloudBlacklist(Map<String, String> blacklist) {
        cloudBlacklist = blacklist;
    }
}
