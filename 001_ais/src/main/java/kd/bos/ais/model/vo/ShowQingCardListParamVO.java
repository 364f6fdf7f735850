/*
 * Plain holder for a list of DOM element ids and one argument string, read and written only
 * through its getters and setters.
 */
package kd.bos.ais.model.vo;

import java.util.List;

public class ShowQingCardListParamVO {

    private List<String> domIdList;
    private String args;

    public List<String> getDomIdList() {
        return domIdList;
    }

    public void setDomIdList(List<String> domIdList) {
        this.domIdList = domIdList;
    }

    public String getArgs() {
        return args;
    }

    public void setArgs(String args) {
        this.args = args;
    }
}
