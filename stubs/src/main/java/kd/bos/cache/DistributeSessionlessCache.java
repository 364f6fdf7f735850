// Stand-in for the host platform: a cache shared by all nodes (in memory here).
package kd.bos.cache;

public interface DistributeSessionlessCache {

    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
