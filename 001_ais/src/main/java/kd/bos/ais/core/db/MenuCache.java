package kd.bos.ais.core.db;

import kd.bos.ais.model.form.MenuModel;

public class MenuCache {
    public static String getBillFormId(String formId, String params) { throw new UnsupportedOperationException("todo"); }
    public static MenuModel getEntityMenu(String billFormId) { throw new UnsupportedOperationException("todo"); }
}
