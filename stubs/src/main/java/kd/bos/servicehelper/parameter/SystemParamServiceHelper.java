// Stand-in for the host platform: app parameters, set by the host per app id.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {

    private static final Map<String, Map<String, Object>> PARAMS = new ConcurrentHashMap<>();

    /**
     * Values come only from the in-memory map that setAppParameter fills, not from the platform's
     * stored app parameters, so an app id never set gives an empty map.
     */
    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        return new HashMap<>(PARAMS.getOrDefault(param.getAppId(), new HashMap<>()));
    }

    public static Object loadAppParameterFromCache(AppParam param, String key) {
        return loadAppParameterFromCache(param).get(key);
    }

    public static void setAppParameter(String appId, String key, Object value) {
        PARAMS.computeIfAbsent(appId, a -> new ConcurrentHashMap<>()).put(key, value);
    }

    public static void reset() {
        PARAMS.clear();
    }
}
