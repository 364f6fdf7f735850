/*
 * Builds the search result page as a list of catalog responses, each tagged with the request's
 * search id. fullSearch walks the search types in order. Every ES-backed type becomes one per-form
 * group inside a single shared bill catalog, while apps, menus and cards each get their own
 * catalog, and semantic results are appended last. Per-type queries are capped at 100 items, and
 * actions point to parameters stored in the page cache under random UUIDs. searchHelp is a
 * separate entry point that queries an external help service.
 */
package kd.bos.ais.core.searcher;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.ais.core.WordTokenizer;
import kd.bos.ais.core.db.SearchActionParamCache;
import kd.bos.ais.core.db.SearchTypeManager;
import kd.bos.ais.core.searcher.impl.SemanticSearcher;
import kd.bos.ais.model.AvailableSearchType;
import kd.bos.ais.model.BillForm;
import kd.bos.ais.model.SearchAction;
import kd.bos.ais.model.SearchActionEnum;
import kd.bos.ais.model.SearchRequest;
import kd.bos.ais.model.SearchResponse;
import kd.bos.ais.model.SearchResultAreaEnum;
import kd.bos.ais.model.SearchResultItem;
import kd.bos.ais.model.SearchTypeEnum;
import kd.bos.ais.model.SemanticSearchSummary;
import kd.bos.ais.model.action.ShowBillListByPkidParam;
import kd.bos.ais.model.action.ShowQingCardParam;
import kd.bos.ais.model.searcher.ESQueryParam;
import kd.bos.ais.model.searcher.SearchContext;
import kd.bos.ais.model.searcher.SearchTypeBO;
import kd.bos.ais.model.vo.EntitySearchThumbnail;
import kd.bos.ais.util.AisUtil;
import kd.bos.ais.util.Constants;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 搜索结果页：每个搜索类型一个目录（数量和条目），单据按表单分组，另加语义搜索结果
 */
public class FullResultSearcher {

    private static final Log log = LogFactory.getLog(FullResultSearcher.class);
    /**
     * Cap applied to each per-type query, to each form group's keys and to help results.
     */
    private static final int LIMIT = 100;

    private static class Holder {
        private static final FullResultSearcher instance = new FullResultSearcher();
    }

    public static FullResultSearcher get() {
        return Holder.instance;
    }

    public List<SearchResponse> fullSearch(SearchRequest req, List<SearchTypeBO> searchTypes, IPageCache pageCache, IFormView view) {
        String text = req.getText();
        List<SearchResponse> result = new ArrayList<>();
        SearchResultItem bills = null;
        for (SearchTypeBO type : searchTypes) {
            SearchResultItem item;
            if (type.isEs()) {
                // The bill catalog is created and added at the position of the first ES type.
                // Groups for later ES types are added to that same catalog item.
                if (bills == null) {
                    bills = catalog(SearchTypeEnum.BillForm, new ArrayList<>());
                    result.add(packCatalog(bills, req.getSearchId()));
                }
                SearchResultItem group = searchBill(FastResultSearcher.toBillForm(type), text, pageCache);
                // Forms with no hits are left out, and the catalog count is the sum of group
                // counts; for example, groups of 3 and 7 give 10.
                if (group.getCount() > 0) {
                    bills.getItems().add(group);
                    bills.setCount(bills.getCount() + group.getCount());
                }
                continue;
            } else if (SearchTypeEnum.App.name().equals(type.getNumber())) {
                item = catalog(SearchTypeEnum.App, new ArrayList<>(FastResultSearcher.searchApp(text, LIMIT)));
            } else if (SearchTypeEnum.AppMenu.name().equals(type.getNumber())) {
                item = catalog(SearchTypeEnum.AppMenu, new ArrayList<>(FastResultSearcher.searchMenu(text, LIMIT, pageCache)));
            } else if (SearchTypeEnum.MPQingCard.name().equals(type.getNumber())) {
                item = searchCard(text, pageCache);
            } else {
                continue;
            }
            result.add(packCatalog(item, req.getSearchId()));
        }
        // Semantic results are added after all per-type catalogs.
        for (SearchResultItem e : semanticSearch(req, searchTypes, pageCache)) {
            result.add(packCatalog(e, req.getSearchId()));
        }
        return result;
    }

    public SearchResponse onlySemanticSearch(SearchRequest req, List<SearchTypeBO> searchTypes, IPageCache pageCache, IFormView view) {
        List<SearchResultItem> items = semanticSearch(req, searchTypes, pageCache);
        // Returns an empty response when semantic search finds nothing; otherwise only the first
        // item is packed.
        return items.isEmpty() ? new SearchResponse() : packCatalog(items.get(0), req.getSearchId());
    }

    private List<SearchResultItem> semanticSearch(SearchRequest req, List<SearchTypeBO> searchTypes, IPageCache pageCache) {
        List<SearchResultItem> result = new ArrayList<>(SemanticSearcher.get()
                .fullSearch(new SearchContext(req, searchTypes, pageCache), req.getText(), LIMIT));
        // Null entries from the semantic searcher are removed.
        result.removeIf(e -> e == null);
        return result;
    }

    /**
     * 社区帮助文档搜索
     */
    public SearchResultItem searchHelp(SearchRequest req, AvailableSearchType availableSearchType) {
        List<Object> docs = new ArrayList<>();
        // Help is queried only when it is among the available other types; otherwise an empty Help
        // catalog is returned.
        if (availableSearchType.getOther().contains(SearchTypeEnum.Help)) {
            try {
                // The base URL comes from the system property ais.help.search.url, and the text is
                // URL-encoded as UTF-8 into the q parameter.
                String url = System.getProperty("ais.help.search.url") + "?q=" + URLEncoder.encode(req.getText(), "UTF-8");
                for (Object o : JSON.parseObject(AisUtil.get(url)).getJSONArray("data")) {
                    JSONObject doc = (JSONObject) o;
                    EntitySearchThumbnail t = new EntitySearchThumbnail();
                    t.setTypeId(SearchTypeEnum.Help.name());
                    t.setTypeName(SearchTypeEnum.Help.getDesc());
                    t.setTitle(doc.getString("title"));
                    t.setAction(FastResultSearcher.action(SearchActionEnum.OPEN_URL, doc.getString("url")));
                    SemanticSearchSummary summary = new SemanticSearchSummary();
                    summary.setTitle(doc.getString("summary"));
                    t.setSummary(summary);
                    docs.add(t);
                }
            } catch (IOException e) {
                // An IO failure is logged and rethrown as a KDException with the IO_ERROR
                // constant.
                log.warn("调用社区搜索接口遇到问题。", e);
                throw new KDException(Constants.IO_ERROR);
            }
        }
        // subList keeps at most LIMIT entries, and the catalog count is the size after trimming.
        return catalog(SearchTypeEnum.Help, docs.subList(0, Math.min(LIMIT, docs.size())));
    }

    public SearchResponse packCatalog(SearchResultItem item, String searchId) {
        SearchResponse resp = new SearchResponse(SearchResultAreaEnum.Catalog.name(), item);
        resp.setSearchId(searchId);
        return resp;
    }

    private SearchResultItem catalog(SearchTypeEnum type, List<Object> items) {
        SearchResultItem item = new SearchResultItem();
        item.setType(type.name());
        item.setName(type.getDesc());
        item.setItems(items);
        // The count is the list size at creation time; callers that add to the list later must set
        // the count themselves, as fullSearch does for bills.
        item.setCount(items.size());
        return item;
    }

    /**
     * 一个表单的命中单据一组，动作是按主键打开列表
     */
    private SearchResultItem searchBill(BillForm billForm, String text, IPageCache pageCache) {
        String[] keywords = WordTokenizer.get().tokenize(text, pageCache);
        List<ESQueryParam> params = BillFormSearcher.get().getFullResultQueryParam(Collections.singletonList(billForm), keywords);
        List<Object> pks = new ArrayList<>();
        // Elasticsearch is skipped when the form has no query fields, which gives an empty group.
        if (params.get(0).getQueryFields().length > 0) {
            for (Map<String, Object> doc : BillFormSearcher.get().query(params, LIMIT)) {
                // Keeps at most LIMIT keys even if the query returns more hits.
                if (pks.size() < LIMIT) {
                    pks.add(doc.get(BillFormSearcher.PKID));
                }
            }
        }
        SearchResultItem group = new SearchResultItem();
        group.setType(billForm.getNumber());
        group.setName(SearchTypeManager.get().getCaption(billForm.getEntityNumber()));
        group.setEntity(billForm.getEntityNumber());
        group.setCount(pks.size());
        // The action is attached only when there are hits. It stores all collected keys under one
        // UUID and carries a dom id made of portal_so_ plus the form number.
        if (!pks.isEmpty()) {
            ShowBillListByPkidParam param = new ShowBillListByPkidParam();
            param.setBillFormId(billForm.getNumber());
            param.setDomId("portal_so_" + billForm.getNumber());
            param.setBillPkids(pks.toArray());
            String uuid = UUID.randomUUID().toString();
            SearchActionParamCache.setShowBillListByPkidParam(pageCache, uuid, param);
            SearchAction action = FastResultSearcher.action(SearchActionEnum.SHOW_BILL_LIST_BY_PKID, uuid);
            action.setDomId(param.getDomId());
            group.setAction(new Object[]{action});
        }
        return group;
    }

    /**
     * 卡片目录，动作打开全部卡片（前端给出每张卡片的dom id）
     */
    private SearchResultItem searchCard(String text, IPageCache pageCache) {
        List<Object> items = new ArrayList<>();
        List<ShowQingCardParam> params = new ArrayList<>();
        for (Object o : FastResultSearcher.searchCard(text, LIMIT)) {
            JSONObject card = (JSONObject) o;
            // The thumbnails have no action of their own; all cards are opened through the
            // catalog's single action.
            items.add(FastResultSearcher.thumbnail(SearchTypeEnum.MPQingCard, card.getString("name"), null, null));
            ShowQingCardParam param = new ShowQingCardParam();
            param.setConfig(card.getString("config"));
            params.add(param);
        }
        SearchResultItem item = catalog(SearchTypeEnum.MPQingCard, items);
        // All card configs are stored under one UUID, in the same order as the items.
        if (!params.isEmpty()) {
            String uuid = UUID.randomUUID().toString();
            SearchActionParamCache.setShowQingCardListParam(pageCache, uuid, params);
            item.setAction(new Object[]{FastResultSearcher.action(SearchActionEnum.SHOW_QING_CARD_LIST, uuid)});
        }
        return item;
    }
}
