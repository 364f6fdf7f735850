/*
 * Mutable triple of appId, billFormId and pkId strings, filled either through the constructor or
 * through the setters.
 */
package kd.bos.ais.model;

public class ShowBillFormData {

    private String appId;
    private String billFormId;
    private String pkId;

    /**
     * Leaves all three fields null for the setters to fill.
     */
    public ShowBillFormData() {
    }

    /**
     * Stores the values in parameter order; all three are strings, so swapped arguments are not
     * caught at compile time.
     */
    public ShowBillFormData(String appId, String billFormId, String pkId) {
        this.appId = appId;
        this.billFormId = billFormId;
        this.pkId = pkId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getPkId() {
        return pkId;
    }

    public void setPkId(String pkId) {
        this.pkId = pkId;
    }
}
