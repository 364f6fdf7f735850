/*
 * Mutable bundle of a domId string, a BillSearchParam and an optional MenuModel, built empty or
 * through two chained constructors.
 */
package kd.bos.ais.model.action;

import kd.bos.ais.model.BillSearchParam;
import kd.bos.ais.model.form.MenuModel;

public class ShowBillListByFilterParam {

    private String domId;
    private BillSearchParam billSearchParam;
    private MenuModel menuModel;

    public ShowBillListByFilterParam() {
    }

    /**
     * Leaves menuModel null, so code reading getMenuModel must allow for that.
     */
    public ShowBillListByFilterParam(String domId, BillSearchParam billSearchParam) {
        this.domId = domId;
        this.billSearchParam = billSearchParam;
    }

    /**
     * Delegates to the two-argument constructor first and then adds menuModel, so both paths set
     * domId and billSearchParam the same way.
     */
    public ShowBillListByFilterParam(String domId, BillSearchParam billSearchParam, MenuModel menuModel) {
        this(domId, billSearchParam);
        this.menuModel = menuModel;
    }

    public String getDomId() {
        return domId;
    }

    public void setDomId(String domId) {
        this.domId = domId;
    }

    public BillSearchParam getBillSearchParam() {
        return billSearchParam;
    }

    public void setBillSearchParam(BillSearchParam billSearchParam) {
        this.billSearchParam = billSearchParam;
    }

    public MenuModel getMenuModel() {
        return menuModel;
    }

    public void setMenuModel(MenuModel menuModel) {
        this.menuModel = menuModel;
    }
}
