/*
 * Holds two lists, SearchTypeEnum values in other and BillForm entries in billForm; billForm can
 * be set but not read through this class.
 */
package kd.bos.ais.model;

import java.util.List;

public class AvailableSearchType {

    private List<SearchTypeEnum> other;
    private List<BillForm> billForm;

    public List<SearchTypeEnum> getOther() {
        return other;
    }

    public void setOther(List<SearchTypeEnum> other) {
        this.other = other;
    }

    public void setBillForm(List<BillForm> billForm) {
        this.billForm = billForm;
    }
}
