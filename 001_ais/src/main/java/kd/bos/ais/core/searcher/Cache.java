/*
 * Thin package-level wrapper over CacheManager; a key counts as present when its cached value is
 * not null.
 */
package kd.bos.ais.core.searcher;

import kd.bos.ais.core.db.CacheManager;

class Cache {

    static boolean contains(String key) {
        return CacheManager.get().get(key) != null;
    }

    static void put(String key, String value) {
        CacheManager.get().put(key, value);
    }
}
