/*
 * Mutable query description made of one filter key/value pair, keyword and query-field arrays, a
 * return-field array and a boost.
 */
package kd.bos.ais.model.searcher;

public class ESQueryParam {

    private String filterKey;
    private String filterValue;
    /**
     * The arrays are stored by reference and are null until set, so callers must check before
     * iterating.
     */
    private String[] keywords;
    private String[] queryFields;
    /**
     * Defaults to 1.0f and has no setter, so every instance reports 1.0f from getBoost.
     */
    private float boost = 1.0f;
    private String[] returnFields;

    public String getFilterKey() {
        return filterKey;
    }

    public void setFilterKey(String filterKey) {
        this.filterKey = filterKey;
    }

    public String getFilterValue() {
        return filterValue;
    }

    public void setFilterValue(String filterValue) {
        this.filterValue = filterValue;
    }

    public String[] getKeywords() {
        return keywords;
    }

    public void setKeywords(String[] keywords) {
        this.keywords = keywords;
    }

    public String[] getQueryFields() {
        return queryFields;
    }

    public void setQueryFields(String[] queryFields) {
        this.queryFields = queryFields;
    }

    public float getBoost() {
        return boost;
    }

    public String[] getReturnFields() {
        return returnFields;
    }

    public void setReturnFields(String[] returnFields) {
        this.returnFields = returnFields;
    }
}
