/*
 * Mutable set of five strings, type, appId, menuId, formId and params, each with a getter and
 * setter and null until set.
 */
package kd.bos.ais.model.action;

public class ShowAppMenuParam {

    private String type;
    private String appId;
    private String menuId;
    private String formId;
    /**
     * Kept as one raw string; any structure inside it is left to whoever reads it.
     */
    private String params;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getMenuId() {
        return menuId;
    }

    public void setMenuId(String menuId) {
        this.menuId = menuId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }
}
