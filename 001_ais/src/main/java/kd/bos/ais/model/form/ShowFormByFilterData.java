/*
 * Mutable payload of a billFormId, a request_id, a desc and a list of ShowFormFilter conditions,
 * which ShowFormByFilterParam wraps under data.
 */
package kd.bos.ais.model.form;

import java.util.List;

public class ShowFormByFilterData {

    private String billFormId;
    /**
     * The underscore name is kept in the getter too, so a bean reader sees the property as
     * request_id.
     */
    private String request_id;
    private String desc;
    /**
     * Null until set, not an empty list.
     */
    private List<ShowFormFilter> filter;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getRequest_id() {
        return request_id;
    }

    public void setRequest_id(String request_id) {
        this.request_id = request_id;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public List<ShowFormFilter> getFilter() {
        return filter;
    }

    public void setFilter(List<ShowFormFilter> filter) {
        this.filter = filter;
    }
}
