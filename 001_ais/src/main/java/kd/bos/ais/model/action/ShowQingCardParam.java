/*
 * Mutable pair of domId and config strings; config holds its content as one unparsed string.
 */
package kd.bos.ais.model.action;

public class ShowQingCardParam {

    private String domId;
    private String config;

    public String getDomId() {
        return domId;
    }

    public void setDomId(String domId) {
        this.domId = domId;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }
}
