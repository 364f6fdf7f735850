package kd.bos.ais.core.db;

import java.util.List;

public class SearchEntityConfigCache {
    public static void updateEntitySearchableCache(String entityNumber, boolean searchable) { throw new UnsupportedOperationException("todo"); }
    public static void updateEntitySearchableCache(List<String> entityNumbers, boolean searchable) { throw new UnsupportedOperationException("todo"); }
    public static boolean isAllEntitySupportNLPSearchInCache(List<String> entityNumbers) { throw new UnsupportedOperationException("todo"); }
    public static void updateEntityFieldCache(String entityNumber, String entityField) { throw new UnsupportedOperationException("todo"); }
}
