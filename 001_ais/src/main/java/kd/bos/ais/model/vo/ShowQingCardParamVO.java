/*
 * Plain holder pairing an id with a parameter string; both fields start null until set.
 */
package kd.bos.ais.model.vo;

public class ShowQingCardParamVO {

    private String param;
    private String id;

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
