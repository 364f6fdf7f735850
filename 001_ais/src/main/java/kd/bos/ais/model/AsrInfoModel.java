/*
 * Mutable holder for four values, appId, apiKey, ts and sign, each read and written only through
 * its own getter and setter pair.
 */
package kd.bos.ais.model;

public class AsrInfoModel {

    private String appId;
    private String apiKey;
    /**
     * Primitive long, so an unset ts reads as 0 rather than null.
     */
    private long ts;
    private String sign;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public long getTs() {
        return ts;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }
}
