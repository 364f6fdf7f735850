/*
 * Opens forms in the current view for search results: list forms, app home pages, menus, filtered
 * bill lists, report cards and single bills. Each method builds a FormShowParameter or
 * ListShowParameter, sets custom parameters such as appId and menuId and an open style, and then
 * hands it to view.showForm. Menu opening takes the form and its JSON parameters either from the
 * runtime menu table or from the caller.
 */
package kd.bos.ais.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.ais.model.BillSearchParam;
import kd.bos.ais.model.Filter;
import kd.bos.ais.model.action.ShowAppMenuParam;
import kd.bos.ais.model.action.ShowQingCardParam;
import kd.bos.ais.model.form.MenuModel;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class ShowFormUtil {

    private static final String APP_HOME_FORM = "bos_app_home";
    private static final String QING_CARD_FORM = "qing_card";

    public static void showForm(String appId, String formNumber, IFormView view) {
        ListShowParameter parameter = new ListShowParameter();
        // The list form id comes from the bill form's list configuration, while the bill form
        // number itself is kept as the bill form id, and the list opens inside the _submaintab_
        // container instead of a new tab.
        parameter.setFormId(FormMetadataCache.getListFormConfig(formNumber).getListFormId());
        parameter.setBillFormId(formNumber);
        parameter.setCustomParam("appId", appId);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("_submaintab_");
        view.showForm(parameter);
    }

    public static void openFormInMainPage(IFormView view, String formId, Map<String, Object> customParams) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        // Every entry of customParams becomes a custom parameter, so the map must not be null.
        customParams.forEach(parameter::setCustomParam);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }

    /**
     * 打开应用首页
     */
    public static void showApp(String appId, IFormView view) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(APP_HOME_FORM);
        parameter.setCustomParam("appId", appId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }

    /**
     * 打开开发态应用菜单：菜单的表单和参数取自运行时菜单表
     */
    public static void showAppMenu(String appId, String menuId, IFormView view) {
        // Only the first row is read; the array holds the form id and then the params, and it is
        // null when no menu has that id.
        String[] menu = DB.query(DBRoute.meta, "select fformid, fparams from T_META_MENURUNTIME where fid = ?",
                new Object[]{menuId}, rs -> rs.next() ? new String[]{rs.getString(1), rs.getString(2)} : null);
        openMenu(appId, menuId, menu[0], menu[1], view);
    }

    /**
     * 打开报表中心菜单：表单和参数是搜索时报表中心给出的
     */
    public static void showQingAppMenu(ShowAppMenuParam param, IFormView view) {
        openMenu(param.getAppId(), param.getMenuId(), param.getFormId(), param.getParams(), view);
    }

    private static void openMenu(String appId, String menuId, String formId, String params, IFormView view) {
        // Blank params give an empty map; otherwise each key of the JSON object becomes a custom
        // parameter.
        Map<String, Object> paramMap = StringUtils.isBlank(params) ? new HashMap<>() : JSON.parseObject(params);
        FormShowParameter parameter = new FormShowParameter();
        // A billFormId key switches to a list parameter, so {"billFormId":"er_tripreimbursebill"}
        // opens a list whose bill form is that entity.
        if (paramMap.get("billFormId") != null) {
            parameter = new ListShowParameter();
            ((ListShowParameter) parameter).setBillFormId(paramMap.get("billFormId").toString());
        }
        parameter.setFormId(formId);
        // appId and menuId are set after the parsed params, so they override same-named keys from
        // the menu JSON.
        paramMap.forEach(parameter::setCustomParam);
        parameter.setCustomParam("appId", appId);
        parameter.setCustomParam("menuId", menuId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }

    /**
     * 在应用里打开按语义条件过滤的单据列表
     */
    public static void showBillListByFilterInApp(BillSearchParam param, MenuModel menuModel, IFormView view) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(param.getBillFormId());
        parameter.setFormId(FormMetadataCache.getListFormConfig(param.getBillFormId()).getListFormId());
        for (Filter f : param.getFilters()) {
            // For like, the value is wrapped in % on both sides, so abc matches any field
            // containing abc; other operators pass the value unchanged.
            Object value = "like".equalsIgnoreCase(f.getCp()) ? "%" + f.getValue() + "%" : f.getValue();
            parameter.getListFilterParameter().getQFilters().add(new QFilter(f.getField(), f.getCp(), value));
        }
        parameter.setCustomParam("appId", menuModel.getAppId());
        parameter.setCustomParam("menuId", menuModel.getMenuId());
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }

    /**
     * 在自定义控件的dom元素里显示报表中心卡片
     */
    public static void showQingCard(IFormView view, String ctrlKey, String domId, String config) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(QING_CARD_FORM);
        parameter.setCustomParam("config", config);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(ctrlKey);
        // The elementId open-style parameter names the DOM element inside the control where the
        // card is drawn.
        Map<String, String> custParam = new HashMap<>();
        custParam.put("elementId", domId);
        parameter.getOpenStyle().setCustParam(custParam);
        view.showForm(parameter);
    }

    public static void showQingCard(IFormView view, String ctrlKey, List<ShowQingCardParam> params) {
        // One card form is opened per entry, and all of them go into the same control.
        for (ShowQingCardParam p : params) {
            showQingCard(view, ctrlKey, p.getDomId(), p.getConfig());
        }
    }

    /**
     * 打开单据
     */
    public static void openBill(String appFid, String billFormId, Object billPkId, IFormView view) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(billFormId);
        parameter.setCustomParam("appId", appFid);
        // The bill form receives the primary key through pkId and the app through appId.
        parameter.setCustomParam("pkId", billPkId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }
}
