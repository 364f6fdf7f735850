/*
 * Mutable condition of id, field, cp and an Object value. It has the same fields as Filter but is
 * a separate type, so converting between the two means copying each field.
 */
package kd.bos.ais.model.form;

public class ShowFormFilter {

    private String id;
    private String field;
    private String cp;
    /**
     * Typed Object, so the kind of value is known only at run time.
     */
    private Object value;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getCp() {
        return cp;
    }

    public void setCp(String cp) {
        this.cp = cp;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
