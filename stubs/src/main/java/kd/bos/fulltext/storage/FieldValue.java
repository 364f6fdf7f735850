// Stand-in for the host platform: one field of a full-text document.
package kd.bos.fulltext.storage;

public class FieldValue {

    private final String name;
    private final Object value;

    public FieldValue(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
