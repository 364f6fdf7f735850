/*
 * Mutable triple of appFid, billFormId and billPkId strings; no constructor takes values, so every
 * field starts null and is filled by the setters.
 */
package kd.bos.ais.model.action;

public class ShowBillFormParam {

    private String appFid;
    private String billFormId;
    private String billPkId;

    public String getAppFid() {
        return appFid;
    }

    public void setAppFid(String appFid) {
        this.appFid = appFid;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getBillPkId() {
        return billPkId;
    }

    public void setBillPkId(String billPkId) {
        this.billPkId = billPkId;
    }
}
