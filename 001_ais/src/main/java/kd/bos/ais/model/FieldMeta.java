/*
 * Immutable wrapper around a single number string set once in the constructor.
 */
package kd.bos.ais.model;

public class FieldMeta {

    private final String number;

    public FieldMeta(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
