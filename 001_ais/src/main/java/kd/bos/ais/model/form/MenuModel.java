/*
 * Mutable record of appId, menuId, appName and cloudName strings, used by
 * ShowBillListByFilterParam as its optional menuModel; every field starts null and is set only
 * through the setters.
 */
package kd.bos.ais.model.form;

public class MenuModel {

    private String appId;
    private String menuId;
    private String appName;
    private String cloudName;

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

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getCloudName() {
        return cloudName;
    }

    public void setCloudName(String cloudName) {
        this.cloudName = cloudName;
    }
}
