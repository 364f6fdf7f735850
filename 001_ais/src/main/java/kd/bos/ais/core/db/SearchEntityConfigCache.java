/*
 * Stores per-entity search flags and configured field lists in the shared cache, under keys made
 * of a fixed prefix plus the entity number.
 */
package kd.bos.ais.core.db;

import java.util.List;

public class SearchEntityConfigCache {

    public static void updateEntitySearchableCache(String entityNumber, boolean searchable) {
        CacheManager.get().put("ais.searchable." + entityNumber, String.valueOf(searchable));
    }

    public static void updateEntitySearchableCache(List<String> entityNumbers, boolean searchable) {
        entityNumbers.forEach(e -> updateEntitySearchableCache(e, searchable));
    }

    public static boolean isAllEntitySupportNLPSearchInCache(List<String> entityNumbers) {
        // An entity counts as searchable only when its cached value is exactly "true", so a
        // missing key fails the check. An empty list returns true.
        return entityNumbers.stream().allMatch(e -> "true".equals(CacheManager.get().get("ais.searchable." + e)));
    }

    public static void updateEntityFieldCache(String entityNumber, String entityField) {
        CacheManager.get().put("ais.entityfield." + entityNumber, entityField);
    }
}
