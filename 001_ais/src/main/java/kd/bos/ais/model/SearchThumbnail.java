/*
 * Mutable summary record of typeId, typeName, title, app and cloud strings plus one SearchAction;
 * EntitySearchThumbnail extends it with a SemanticSearchSummary.
 */
package kd.bos.ais.model;

public class SearchThumbnail {

    private String typeId;
    private String typeName;
    private String title;
    private String app;
    private String cloud;
    /**
     * Holds a single SearchAction, whereas SemanticSearchSummary keeps an array of them; it is
     * null until setAction is called.
     */
    private SearchAction action;

    public String getTypeId() {
        return typeId;
    }

    public void setTypeId(String typeId) {
        this.typeId = typeId;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public String getCloud() {
        return cloud;
    }

    public void setCloud(String cloud) {
        this.cloud = cloud;
    }

    public SearchAction getAction() {
        return action;
    }

    public void setAction(SearchAction action) {
        this.action = action;
    }
}
