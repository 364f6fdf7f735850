/*
 * Finds the runtime menu entry that opens a given bill form, together with its app and cloud
 * names, and caches the result per language and bill form id through AisQueryCache. A menu whose
 * form is the generic list form is matched by the billFormId inside its JSON params.
 */
package kd.bos.ais.core.db;

import java.util.Map;

import kd.bos.ais.model.form.MenuModel;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.lang.Lang;

public class MenuCache {

    private static final String LIST_FORM_ID = "bos_list";

    public static String getBillFormId(String formId, String params) {
        // Example: formId bos_list with params {"billFormId":"x"} gives x. Any other formId, blank
        // params, or params without billFormId give formId itself.
        if (LIST_FORM_ID.equals(formId) && !StringUtils.isBlank(params)) {
            Object billFormId = SerializationUtils.fromJsonString(params, Map.class).get("billFormId");
            if (billFormId != null) {
                return billFormId.toString();
            }
        }
        return formId;
    }

    public static MenuModel getEntityMenu(String billFormId) {
        String lang = Lang.get().toString();
        // The cache key includes the language because the app name depends on it.
        return AisQueryCache.queryWithCache("ais.menu." + lang + "." + billFormId, () -> findEntityMenu(billFormId, lang), MenuModel.class);
    }

    private static MenuModel findEntityMenu(String billFormId, String lang) {
        // The LIKE on params only narrows the rows. Each row is checked exactly with getBillFormId
        // below, since a LIKE on x also matches ids that merely contain x.
        String sql = "SELECT m.FID, m.FAPPID, m.FFORMID, m.FPARAMS, a.FNAME, l.FNAME, c.FNAME FROM T_META_MENURUNTIME m"
                + " LEFT JOIN T_META_BIZAPP a ON a.FNUMBER = m.FAPPID"
                + " LEFT JOIN t_meta_appruntime_l l ON l.FAPPID = m.FAPPID AND l.FLOCALEID = ?"
                + " LEFT JOIN T_META_BIZCLOUD c ON c.FID = a.FBIZCLOUDID"
                + " WHERE m.FFORMID = ? OR m.FPARAMS LIKE ? ORDER BY m.FID";
        // Rows come in menu id order, and the first exact match wins; null is returned when no row
        // matches.
        return DB.query(DBRoute.meta, sql, new Object[]{lang, billFormId, "%" + billFormId + "%"}, rs -> {
            while (rs.next()) {
                if (billFormId.equals(getBillFormId(rs.getString(3), rs.getString(4)))) {
                    MenuModel menu = new MenuModel();
                    menu.setMenuId(rs.getString(1));
                    menu.setAppId(rs.getString(2));
                    // The app name in the current language is preferred, falling back to the app's
                    // base name when it is blank.
                    menu.setAppName(StringUtils.isBlank(rs.getString(6)) ? rs.getString(5) : rs.getString(6));
                    menu.setCloudName(rs.getString(7));
                    return menu;
                }
            }
            return null;
        });
    }
}
