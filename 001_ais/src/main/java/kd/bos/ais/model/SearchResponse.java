/*
 * Mutable response holding a key and an Object payload in data, with input, searchId, partUpdate
 * and ts alongside.
 */
package kd.bos.ais.model;

public class SearchResponse {

    private String key;
    private Object data;
    private String input;
    private String searchId;
    private boolean partUpdate;
    private long ts;

    /**
     * Leaves every field at its default: null references, false and 0.
     */
    public SearchResponse() {
    }

    /**
     * Sets only key and data; input and searchId stay null, partUpdate false and ts 0 until their
     * setters run.
     */
    public SearchResponse(String key, Object data) {
        this.key = key;
        this.data = data;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public String getInput() {
        return input;
    }

    public void setInput(String input) {
        this.input = input;
    }

    public String getSearchId() {
        return searchId;
    }

    public void setSearchId(String searchId) {
        this.searchId = searchId;
    }

    public boolean isPartUpdate() {
        return partUpdate;
    }

    public void setPartUpdate(boolean partUpdate) {
        this.partUpdate = partUpdate;
    }

    public long getTs() {
        return ts;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }
}
