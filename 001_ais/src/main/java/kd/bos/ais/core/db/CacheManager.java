package kd.bos.ais.core.db;

public class CacheManager {
    public static CacheManager get() { throw new UnsupportedOperationException("todo"); }
    public void setShowDetailLog(boolean showDetailLog) { throw new UnsupportedOperationException("todo"); }
    public boolean isShowDetailLog() { throw new UnsupportedOperationException("todo"); }
    public String get(String key) { throw new UnsupportedOperationException("todo"); }
    public void put(String key, String value) { throw new UnsupportedOperationException("todo"); }
}
