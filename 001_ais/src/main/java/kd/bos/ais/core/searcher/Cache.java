package kd.bos.ais.core.searcher;

class Cache {
    static boolean contains(String key) { throw new UnsupportedOperationException("todo"); }
    static void put(String key, String value) { throw new UnsupportedOperationException("todo"); }
}
