/*
 * Mutable summary holding title, app and cloud strings and an array of SearchAction entries.
 */
package kd.bos.ais.model;

public class SemanticSearchSummary {

    private String title;
    private String app;
    private String cloud;
    /**
     * The array is held by reference and is null until set, so callers iterating over it must
     * check for null.
     */
    private SearchAction[] action;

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

    public SearchAction[] getAction() {
        return action;
    }

    public void setAction(SearchAction[] action) {
        this.action = action;
    }
}
