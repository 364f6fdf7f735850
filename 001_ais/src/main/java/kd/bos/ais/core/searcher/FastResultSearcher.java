/*
 * Runs the quick search. For each requested type it queries bills in Elasticsearch, apps and menus
 * in the metadata database, or cards through the qing business service, and caps each type at the
 * configured fast-result limit. Each result carries an action whose key names what to open. The
 * action's argument is either a direct identifier or a random UUID under which the full parameters
 * are stored in the page cache. The full-result searcher and the menu click log reuse the static
 * helpers here.
 */
package kd.bos.ais.core.searcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.ais.core.SearchConfig;
import kd.bos.ais.core.WordTokenizer;
import kd.bos.ais.core.db.SearchActionParamCache;
import kd.bos.ais.core.db.SearchTypeManager;
import kd.bos.ais.model.AreaEnum;
import kd.bos.ais.model.BillForm;
import kd.bos.ais.model.SearchAction;
import kd.bos.ais.model.SearchActionEnum;
import kd.bos.ais.model.SearchRequest;
import kd.bos.ais.model.SearchResponse;
import kd.bos.ais.model.SearchThumbnail;
import kd.bos.ais.model.SearchTypeEnum;
import kd.bos.ais.model.SemanticSearchSummary;
import kd.bos.ais.model.action.ShowAppMenuParam;
import kd.bos.ais.model.action.ShowBillFormParam;
import kd.bos.ais.model.searcher.AppMenuTypeEnum;
import kd.bos.ais.model.searcher.ESQueryParam;
import kd.bos.ais.model.searcher.SearchTypeBO;
import kd.bos.ais.model.vo.EntitySearchThumbnail;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 快搜：应用、菜单、单据、卡片，每类最多SearchConfig.getFastResultLimit()条
 */
public class FastResultSearcher {

    /**
     * Left joins keep apps that have no localized runtime name or no cloud, and coalesce falls
     * back to the base app name. The first parameter is the locale id; callers append a WHERE
     * condition that takes the second parameter.
     */
    private static final String APP_SQL = "select a.fnumber, coalesce(l.fname, a.fname) fname, c.fname fcloudname "
            + "from t_meta_bizapp a left join t_meta_appruntime_l l on l.fappid = a.fnumber and l.flocaleid = ? "
            + "left join t_meta_bizcloud c on c.fid = a.fbizcloudid where ";
    /**
     * Menus are matched by name with LIKE and ordered by id, so the row limit cuts at a repeatable
     * point.
     */
    private static final String MENU_SQL = "select m.fid, m.fname, m.fappid, coalesce(l.fname, a.fname) fappname "
            + "from T_META_MENURUNTIME m left join t_meta_bizapp a on a.fnumber = m.fappid "
            + "left join t_meta_appruntime_l l on l.fappid = m.fappid and l.flocaleid = ? where m.fname like ? order by m.fid";

    private static class Holder {
        private static final FastResultSearcher instance = new FastResultSearcher();
    }

    public static FastResultSearcher get() {
        return Holder.instance;
    }

    public SearchResponse fastSearch(SearchRequest req, List<SearchTypeBO> searchTypes, IPageCache pageCache, IFormView view) {
        String text = req.getText();
        int limit = SearchConfig.getFastResultLimit();
        List<SearchThumbnail> data = new ArrayList<>();
        // Types are handled in the given order, so results come out grouped in that order. A type
        // that matches no branch adds nothing.
        for (SearchTypeBO type : searchTypes) {
            if (type.isEs()) {
                data.addAll(searchBill(toBillForm(type), text, limit, pageCache));
            } else if (SearchTypeEnum.App.name().equals(type.getNumber())) {
                data.addAll(searchApp(text, limit));
            } else if (SearchTypeEnum.AppMenu.name().equals(type.getNumber())) {
                data.addAll(searchMenu(text, limit, pageCache));
            } else if (SearchTypeEnum.MPQingCard.name().equals(type.getNumber())) {
                // Each card's config is stored under its own UUID, and that UUID becomes the
                // action argument.
                for (Object card : searchCard(text, limit)) {
                    JSONObject c = (JSONObject) card;
                    String uuid = UUID.randomUUID().toString();
                    SearchActionParamCache.setShowQingCardParam(pageCache, uuid, c.getString("config"));
                    data.add(thumbnail(SearchTypeEnum.MPQingCard, c.getString("name"), null, action(SearchActionEnum.SHOW_QING_CARD, uuid)));
                }
            }
        }
        return new SearchResponse(AreaEnum.FastResult.name(), data);
    }

    private List<SearchThumbnail> searchBill(BillForm billForm, String text, int limit, IPageCache pageCache) {
        // The text is tokenized once for each ES type, using the page cache.
        String[] keywords = WordTokenizer.get().tokenize(text, pageCache);
        List<ESQueryParam> params = BillFormSearcher.get().getFastResultQueryParam(Collections.singletonList(billForm), keywords);
        String[] fields = params.get(0).getQueryFields();
        // A form with no searchable fields returns no results without calling Elasticsearch.
        if (fields.length == 0) {
            return Collections.emptyList();
        }
        List<Map<String, Object>> docs = BillFormSearcher.get().query(params, limit);
        String caption = SearchTypeManager.get().getCaption(billForm.getEntityNumber());
        String appNumber = EntityMetadataCache.getDataEntityType(billForm.getEntityNumber()).getBizAppNumber();
        // The app is looked up by exact number with a limit of 1. If no row matches, the
        // thumbnail's app is left null.
        List<SearchThumbnail> apps = queryApp("a.fnumber = ?", appNumber, 1);
        List<SearchThumbnail> result = new ArrayList<>();
        // The slice keeps at most limit documents even if the query returns more.
        for (Map<String, Object> doc : docs.subList(0, Math.min(limit, docs.size()))) {
            String pkId = (String) doc.get(BillFormSearcher.PKID);
            StringBuilder summary = new StringBuilder();
            // The summary joins the non-null values of the query fields in field order with single
            // spaces; for example, values A and B give "A B".
            for (String f : fields) {
                if (doc.get(f) != null) {
                    summary.append(summary.length() == 0 ? "" : " ").append(doc.get(f));
                }
            }
            // The title uses billno_text, then number_text, then the primary key. A key that is
            // present with a null value becomes the text "null" through String.valueOf.
            Object title = doc.containsKey("billno_text") ? doc.get("billno_text") : doc.getOrDefault("number_text", pkId);
            ShowBillFormParam param = new ShowBillFormParam();
            param.setAppFid(appNumber);
            param.setBillFormId(billForm.getNumber());
            param.setBillPkId(pkId);
            String uuid = UUID.randomUUID().toString();
            SearchActionParamCache.setShowBillFormParam(pageCache, uuid, param);
            EntitySearchThumbnail t = new EntitySearchThumbnail();
            t.setTypeId(billForm.getNumber());
            t.setTypeName(caption);
            t.setTitle(String.valueOf(title));
            t.setApp(apps.isEmpty() ? null : apps.get(0).getTitle());
            t.setAction(action(SearchActionEnum.SHOW_BILL_FORM, uuid));
            SemanticSearchSummary s = new SemanticSearchSummary();
            s.setTitle(summary.toString());
            t.setSummary(s);
            result.add(t);
        }
        return result;
    }

    static BillForm toBillForm(SearchTypeBO type) {
        // Copies the type's field numbers, which getQueryFields uses in place of the entity
        // configuration whenever they are not null.
        BillForm billForm = new BillForm(type.getNumber(), type.getEntityNumber(), type.isBasedata());
        billForm.setFieldNumber(type.getFieldNumber());
        return billForm;
    }

    static List<SearchThumbnail> searchApp(String text, int limit) {
        // Matches apps whose localized or base name contains the text; for example, text ab
        // becomes the pattern %ab%.
        return queryApp("coalesce(l.fname, a.fname) like ? order by a.fnumber", "%" + text + "%", limit);
    }

    /**
     * 应用名称取当前语言的运行时名称
     */
    private static List<SearchThumbnail> queryApp(String where, String param, int limit) {
        return DB.query(DBRoute.meta, APP_SQL + where, new Object[]{Lang.get().toString(), param}, rs -> {
            List<SearchThumbnail> result = new ArrayList<>();
            // Stops after limit thumbnails; once the list is full, the cursor may move one more
            // row without using it.
            while (rs.next() && result.size() < limit) {
                SearchThumbnail t = thumbnail(SearchTypeEnum.App, rs.getString("fname"), null,
                        action(SearchActionEnum.SHOW_APP, rs.getString("fnumber")));
                t.setCloud(rs.getString("fcloudname"));
                result.add(t);
            }
            return result;
        });
    }

    /**
     * 开发态应用菜单在前，不足时补报表中心菜单
     */
    static List<SearchThumbnail> searchMenu(String text, int limit, IPageCache pageCache) {
        Object[] params = {Lang.get().toString(), "%" + text + "%"};
        List<SearchThumbnail> result = DB.query(DBRoute.meta, MENU_SQL, params, rs -> {
            List<SearchThumbnail> menus = new ArrayList<>();
            while (rs.next() && menus.size() < limit) {
                menus.add(menuThumbnail(pageCache, AppMenuTypeEnum.DEV, rs.getString("fname"), rs.getString("fappid"),
                        rs.getString("fid"), rs.getString("fappname"), null, null));
            }
            return menus;
        });
        // The qing service is asked only for the shortfall; for example, a limit of 5 with 3
        // development menus requests 2 more.
        if (result.size() < limit) {
            String json = (String) DispatchServiceHelper.invokeBizService("bos", "qing", "QingSearchService", "searchMenus",
                    text, limit - result.size());
            // Each entry in the returned JSON array supplies the name, appId, id, appName, formId
            // and params for one menu.
            for (Object o : JSON.parseArray(json)) {
                JSONObject m = (JSONObject) o;
                result.add(menuThumbnail(pageCache, AppMenuTypeEnum.QING, m.getString("name"), m.getString("appId"),
                        m.getString("id"), m.getString("appName"), m.getString("formId"), m.getString("params")));
            }
        }
        return result;
    }

    /**
     * Also used by the menu click log. Each call stores the menu parameters under a new UUID in
     * the page cache and puts that UUID in the action.
     */
    public static SearchThumbnail menuThumbnail(IPageCache pageCache, AppMenuTypeEnum type, String name, String appId,
            String menuId, String appName, String formId, String formParams) {
        ShowAppMenuParam param = new ShowAppMenuParam();
        param.setType(type.getType());
        param.setAppId(appId);
        param.setMenuId(menuId);
        param.setFormId(formId);
        param.setParams(formParams);
        String uuid = UUID.randomUUID().toString();
        SearchActionParamCache.setShowAppMenuParam(pageCache, uuid, param);
        return thumbnail(SearchTypeEnum.AppMenu, name, appName, action(SearchActionEnum.SHOW_APP_MENU, uuid));
    }

    static JSONArray searchCard(String text, int limit) {
        String json = (String) DispatchServiceHelper.invokeBizService("bos", "qing", "QingSearchService", "searchCards", text, limit);
        return JSON.parseArray(json);
    }

    /**
     * The type id is the enum name and the type name is its description.
     */
    static SearchThumbnail thumbnail(SearchTypeEnum type, String title, String app, SearchAction action) {
        SearchThumbnail t = new SearchThumbnail();
        t.setTypeId(type.name());
        t.setTypeName(type.getDesc());
        t.setTitle(title);
        t.setApp(app);
        t.setAction(action);
        return t;
    }

    /**
     * The action key is the enum's number. Args is either a page-cache UUID or a direct value such
     * as an app number.
     */
    static SearchAction action(SearchActionEnum key, String args) {
        SearchAction action = new SearchAction();
        action.setKey(key.getNumber());
        action.setArgs(args);
        return action;
    }
}
