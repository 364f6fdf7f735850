/*
 * Two constants, each tied to a lowercase type string: DEV "dev" and QING "qing".
 */
package kd.bos.ais.model.searcher;

public enum AppMenuTypeEnum {
    DEV("dev"),
    QING("qing");

    private final String type;

    AppMenuTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
