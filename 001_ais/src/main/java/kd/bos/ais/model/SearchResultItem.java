/*
 * Mutable result entry with type, name, entity, filterDesc, a count, an action array and an items
 * list. Both the array and the list are typed as Object, so elements of any kind fit.
 */
package kd.bos.ais.model;

import java.util.List;

public class SearchResultItem {

    private String type;
    private String name;
    /**
     * Boxed Boolean, so null (never set) stays distinct from false.
     */
    private Boolean semanticSearch;
    private String entity;
    private String filterDesc;
    /**
     * Primitive int, so an item built without setCount reports 0.
     */
    private int count;
    /**
     * The array reference is stored and returned as given, so changes a caller makes through it
     * are visible here.
     */
    private Object[] action;
    private List<Object> items;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getSemanticSearch() {
        return semanticSearch;
    }

    public void setSemanticSearch(Boolean semanticSearch) {
        this.semanticSearch = semanticSearch;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getFilterDesc() {
        return filterDesc;
    }

    public void setFilterDesc(String filterDesc) {
        this.filterDesc = filterDesc;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public Object[] getAction() {
        return action;
    }

    public void setAction(Object[] action) {
        this.action = action;
    }

    public List<Object> getItems() {
        return items;
    }

    public void setItems(List<Object> items) {
        this.items = items;
    }
}
