// Stand-in for the host platform: installed apps by number (null when not installed).
package kd.bos.entity;

public class AppMetadataCache {

    public static AppInfo getAppInfo(String appNumber) {
        return EntityMetadataCache.getAppInfo(appNumber);
    }
}
