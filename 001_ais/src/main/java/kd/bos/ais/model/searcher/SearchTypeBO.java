/*
 * Per-entity search type record in which entityNumber is fixed, while number, basedata, es and the
 * field lists can change after construction.
 */
package kd.bos.ais.model.searcher;

import java.util.List;

public class SearchTypeBO {

    private final String entityNumber;
    private String number;
    private boolean basedata;
    /**
     * Primitive flags that default to false until their setters run.
     */
    private boolean es;
    private List<String> fieldName;
    private List<String> fieldNumber;

    /**
     * number starts equal to entityNumber, e.g. new SearchTypeBO("x") reports "x" for both, until
     * setNumber changes it.
     */
    public SearchTypeBO(String entityNumber) {
        this.entityNumber = entityNumber;
        this.number = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public boolean isBasedata() {
        return basedata;
    }

    public void setBasedata(boolean basedata) {
        this.basedata = basedata;
    }

    public boolean isEs() {
        return es;
    }

    public void setEs(boolean es) {
        this.es = es;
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
