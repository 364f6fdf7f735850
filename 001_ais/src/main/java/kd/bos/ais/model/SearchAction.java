/*
 * Mutable triple of key, args and domId strings; args is kept as one string, not a parsed
 * structure.
 */
package kd.bos.ais.model;

public class SearchAction {

    private String key;
    private String args;
    private String domId;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getArgs() {
        return args;
    }

    public void setArgs(String args) {
        this.args = args;
    }

    public String getDomId() {
        return domId;
    }

    public void setDomId(String domId) {
        this.domId = domId;
    }
}
