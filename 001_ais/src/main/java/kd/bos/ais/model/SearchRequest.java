/*
 * Mutable request carrying text and type, a ts value, debug and partUpdate flags, a searchId, an
 * optional semanticSearch choice and an optional BillSearchParam in nluParam.
 */
package kd.bos.ais.model;

public class SearchRequest {

    private String text;
    private String type;
    /**
     * Primitive long, so an unset ts reads as 0.
     */
    private long ts;
    private boolean debug;
    private boolean partUpdate;
    private String searchId;
    /**
     * Boxed Boolean, so there are three states: true, false, and null when never set. Unboxing a
     * null value into a boolean throws NullPointerException.
     */
    private Boolean semanticSearch;
    /**
     * Null unless set; nothing in this class fills it from text.
     */
    private BillSearchParam nluParam;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getTs() {
        return ts;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public boolean isPartUpdate() {
        return partUpdate;
    }

    public void setPartUpdate(boolean partUpdate) {
        this.partUpdate = partUpdate;
    }

    public String getSearchId() {
        return searchId;
    }

    public void setSearchId(String searchId) {
        this.searchId = searchId;
    }

    public Boolean getSemanticSearch() {
        return semanticSearch;
    }

    public void setSemanticSearch(Boolean semanticSearch) {
        this.semanticSearch = semanticSearch;
    }

    public BillSearchParam getNluParam() {
        return nluParam;
    }

    public void setNluParam(BillSearchParam nluParam) {
        this.nluParam = nluParam;
    }
}
