/*
 * Mutable holder of a billFormId, a domId and an Object array of billPkids.
 */
package kd.bos.ais.model.action;

public class ShowBillListByPkidParam {

    private String billFormId;
    private String domId;
    /**
     * The element type is Object, so keys of any runtime type fit; the array is stored by
     * reference, not copied.
     */
    private Object[] billPkids;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getDomId() {
        return domId;
    }

    public void setDomId(String domId) {
        this.domId = domId;
    }

    public Object[] getBillPkids() {
        return billPkids;
    }

    public void setBillPkids(Object[] billPkids) {
        this.billPkids = billPkids;
    }
}
