/*
 * Mutable bundle of a billFormId, a desc, an inputText and a list of Filter conditions, each
 * exposed by a getter and setter.
 */
package kd.bos.ais.model;

import java.util.List;

public class BillSearchParam {

    private String billFormId;
    private String desc;
    /**
     * Holds the Filter list by reference; it is null until setFilters is called, not an empty
     * list.
     */
    private List<Filter> filters;
    private String inputText;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public List<Filter> getFilters() {
        return filters;
    }

    public void setFilters(List<Filter> filters) {
        this.filters = filters;
    }

    public String getInputText() {
        return inputText;
    }

    public void setInputText(String inputText) {
        this.inputText = inputText;
    }
}
