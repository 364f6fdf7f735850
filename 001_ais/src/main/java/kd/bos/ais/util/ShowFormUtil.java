package kd.bos.ais.util;

import java.util.List;
import java.util.Map;

import kd.bos.ais.model.BillSearchParam;
import kd.bos.ais.model.action.ShowAppMenuParam;
import kd.bos.ais.model.action.ShowQingCardParam;
import kd.bos.ais.model.form.MenuModel;
import kd.bos.form.IFormView;

public class ShowFormUtil {
    public static void showForm(String appId, String formNumber, IFormView view) { throw new UnsupportedOperationException("todo"); }
    public static void openFormInMainPage(IFormView view, String formId, Map<String, Object> customParams) { throw new UnsupportedOperationException("todo"); }
    public static void showApp(String appId, IFormView view) { throw new UnsupportedOperationException("todo"); }
    public static void showAppMenu(String appId, String menuId, IFormView view) { throw new UnsupportedOperationException("todo"); }
    public static void showQingAppMenu(ShowAppMenuParam param, IFormView view) { throw new UnsupportedOperationException("todo"); }
    public static void showBillListByFilterInApp(BillSearchParam param, MenuModel menuModel, IFormView view) { throw new UnsupportedOperationException("todo"); }
    public static void showQingCard(IFormView view, String ctrlKey, String domId, String config) { throw new UnsupportedOperationException("todo"); }
    public static void showQingCard(IFormView view, String ctrlKey, List<ShowQingCardParam> params) { throw new UnsupportedOperationException("todo"); }
    public static void openBill(String appFid, String billFormId, Object billPkId, IFormView view) { throw new UnsupportedOperationException("todo"); }
}
