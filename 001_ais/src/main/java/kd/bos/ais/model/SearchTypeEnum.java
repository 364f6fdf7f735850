/*
 * Fixed set of search types, each with a default desc text and an es flag that is true only for
 * BillForm.
 */
package kd.bos.ais.model;

import kd.bos.dataentity.resource.ResManager;

public enum SearchTypeEnum {
    All("全部", false),
    AppMenu("菜单", false),
    App("应用", false),
    MPQingCard("卡片", false),
    Help("帮助", false),
    BillForm("单据", true);

    private final String desc;
    private final boolean es;

    SearchTypeEnum(String desc, boolean es) {
        this.desc = desc;
        this.es = es;
    }

    /**
     * Matches the constant name case-insensitively, e.g. "appmenu" gives AppMenu; an unmatched
     * name, including null, gives null.
     */
    public static SearchTypeEnum fromName(String name) {
        for (SearchTypeEnum e : values()) {
            if (e.name().equalsIgnoreCase(name)) {
                return e;
            }
        }
        return null;
    }

    public String getNumber() {
        return name();
    }

    /**
     * Loads text through ResManager under key SearchTypeEnum_ plus the name, e.g.
     * SearchTypeEnum_Help, and passes desc as the default text.
     */
    public String getDesc() {
        return ResManager.loadKDString(desc, "SearchTypeEnum_" + name(), "bos-ais-core");
    }

    public boolean isEs() {
        return es;
    }
}
