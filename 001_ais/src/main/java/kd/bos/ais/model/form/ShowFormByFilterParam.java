/*
 * Single-field wrapper that nests a ShowFormByFilterData under data.
 */
package kd.bos.ais.model.form;

public class ShowFormByFilterParam {

    private ShowFormByFilterData data;

    public ShowFormByFilterData getData() {
        return data;
    }

    public void setData(ShowFormByFilterData data) {
        this.data = data;
    }
}
