/*
 * Reads values through a string-keyed cache obtained from CacheManager, storing each value as a
 * JSON string. On a hit the stored JSON is decoded to the requested class. On a miss the supplied
 * query runs, its result is serialized back under the key and the fresh object is returned.
 * isYzjSpecialVersion uses this path to read one boolean flag from an application parameter load,
 * defaulting to false.
 */
package kd.bos.ais.core.db;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 用户自定义缓存
 */
public class AisQueryCache {

    /**
     * 特殊版本参数
     */
    private static final String KEY_IS_YZJ_SPECIAL_VERSION = "isyzjspecialversion";

    /**
     * ais核心框架业务产品appId
     */
    private static final String BIZ_APP_ID = "83bfebc8000037ac";

    /**
     * Private constructor; every member is static.
     */
    private AisQueryCache() {
    }

    /**
     * 是否特殊版本
     */
    public static boolean isYzjSpecialVersion() {
        // The flag is cached under this key, so after the first call the parameter load is skipped
        // while the cache entry exists.
        return queryWithCache("ais.yzjsp", () -> {
            // 查询业务产品参数
            AppParam appParam = new AppParam();
            appParam.setAppId(BIZ_APP_ID);
            appParam.setViewType("15");
            appParam.setOrgId(100000L);
            appParam.setActBookId(0L);
            Map<String, Object> paramMap = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
            // When the map or the flag is missing the query gives FALSE rather than null.
            if(paramMap != null && paramMap.get(KEY_IS_YZJ_SPECIAL_VERSION) != null) {
                return (Boolean)paramMap.get(KEY_IS_YZJ_SPECIAL_VERSION);
            }
            return Boolean.FALSE;
            }, Boolean.class);
    }

    /**
     * 缓存查询
     * @param key       缓存key
     * @param query     查询方法
     * @param clazz     缓存对象类型
     * @param <T>       缓存对象
     * @return          返回对象
     */
    public static <T> T queryWithCache(String key, Supplier<T> query, Class<T> clazz) {
        // A non-null string counts as a hit and is decoded to clazz without running the query.
        String value = CacheManager.get().get(key);
        if(value != null) {
            return SerializationUtils.fromJsonString(value,clazz);
        }
        // On a miss the caller receives the object from the query itself, not a copy decoded from
        // the JSON just stored.
        T t = query.get();
        CacheManager.get().put(key, SerializationUtils.toJsonString(t));
        return t;
    }

    /**
     * 缓存查询
     * @param key       缓存key
     * @param query     查询方法
     * @param clazz     缓存对象类型
     * @param <T>       缓存对象
     * @return          返回对象
     */
    public static <T> List<T> queryListWithCache(String key, Supplier<List<T>> query, Class<T> clazz) {
        // Same flow as queryWithCache, but the cached JSON is decoded as a list whose elements are
        // of clazz.
        String value = CacheManager.get().get(key);
        if(value != null) {
            return SerializationUtils.fromJsonStringToList(value,clazz);
        }
        List<T> list = query.get();
        CacheManager.get().put(key, SerializationUtils.toJsonString(list));
        return list;
    }
}
