/*
 * Immutable pair holding one key and one value, both fixed at construction.
 */
package kd.bos.ais.model;

public class Entry<K, V> {

    private final K key;
    private final V value;

    public Entry(K key, V value) {
        this.key = key;
        this.value = value;
    }
}
