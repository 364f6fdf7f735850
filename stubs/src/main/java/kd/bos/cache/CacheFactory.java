// Stand-in for the host platform: hands out the in-memory caches, one String map per region.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();
    private static final Map<String, Map<String, String>> REGIONS = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public static void reset() {
        REGIONS.values().forEach(Map::clear);
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        Map<String, String> map = REGIONS.computeIfAbsent(region, r -> new ConcurrentHashMap<>());
        return new DistributeSessionlessCache() {
            public String get(String key) {
                return map.get(key);
            }

            public void put(String key, String value) {
                map.put(key, value);
            }

            public void remove(String key) {
                map.remove(key);
            }
        };
    }
}
