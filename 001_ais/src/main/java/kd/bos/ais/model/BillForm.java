/*
 * Mutable description of one entry, identified by number and entityNumber, with a basedata flag, a
 * desc text and the two string lists fieldName and fieldNumber.
 */
package kd.bos.ais.model;

import java.util.List;

public class BillForm {

    private String number;
    private String entityNumber;
    private boolean basedata;
    private String desc;
    private List<String> fieldName;
    private List<String> fieldNumber;

    /**
     * Leaves every field null or false, so all values must come from the setters afterwards.
     */
    public BillForm() {
    }

    /**
     * Sets only the three identifying values; desc, fieldName and fieldNumber stay null until set,
     * so code reading the lists must handle null.
     */
    public BillForm(String number, String entityNumber, boolean basedata) {
        this.number = number;
        this.entityNumber = entityNumber;
        this.basedata = basedata;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public boolean isBasedata() {
        return basedata;
    }

    public void setBasedata(boolean basedata) {
        this.basedata = basedata;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public List<String> getFieldName() {
        return fieldName;
    }

    public void setFieldName(List<String> fieldName) {
        this.fieldName = fieldName;
    }

    public List<String> getFieldNumber() {
        return fieldNumber;
    }

    public void setFieldNumber(List<String> fieldNumber) {
        this.fieldNumber = fieldNumber;
    }
}
