/*
 * Pair of number and desc fixed at construction, plus a mutable field list.
 */
package kd.bos.ais.model.vo;

import java.util.List;

public class SearchTypeVO {

    private final String number;
    private final String desc;
    /**
     * Null until setField runs, because it is not part of the constructor.
     */
    private List<String> field;

    public SearchTypeVO(String number, String desc) {
        this.number = number;
        this.desc = desc;
    }

    public String getNumber() {
        return number;
    }

    public String getDesc() {
        return desc;
    }

    public List<String> getField() {
        return field;
    }

    public void setField(List<String> field) {
        this.field = field;
    }
}
