/*
 * Wraps the shared distributed cache region ais.query. Every key is prefixed with the current
 * account key and a dot, so each account has its own entries. Each thread also has its own
 * show-detail-log flag, which starts false and is set per thread.
 */
package kd.bos.ais.core.db;

import kd.bos.ais.util.DtsUtil;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

public class CacheManager {

    private final ThreadLocal<Boolean> showDetailLog = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private static class Holder {
        private static final CacheManager INSTANCE = new CacheManager();
    }

    public static CacheManager get() {
        return Holder.INSTANCE;
    }

    public void setShowDetailLog(boolean showDetailLog) {
        this.showDetailLog.set(showDetailLog);
    }

    public boolean isShowDetailLog() {
        return showDetailLog.get();
    }

    public String get(String key) {
        // Example: for key k the stored key is the account key, then ".k".
        return cache().get(DtsUtil.getAccountKey() + "." + key);
    }

    public void put(String key, String value) {
        cache().put(DtsUtil.getAccountKey() + "." + key, value);
    }

    private static DistributeSessionlessCache cache() {
        // The region is looked up on each call rather than held in a field.
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("ais.query");
    }
}
