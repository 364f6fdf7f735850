/*
 * Adds a single semantic-search entry to search results when the typed text can be routed to a
 * bill form with parsed filters. fastSearch and fullSearch both pass through search, which asks
 * hasSemanticSearch whether NLU routing applies and then checks that the routed form has a search
 * type in the context. hasSemanticSearch stores its decision and the parsed BillSearchParam on the
 * SearchRequest, so later calls for the same request reuse them. The chosen packer builds one
 * thumbnail or result item whose action holds only a random UUID, while the
 * ShowBillListByFilterParam is stored under that UUID in the page cache.
 */
package kd.bos.ais.core.searcher.impl;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BiFunction;

import kd.bos.ais.core.NLUInvoker;
import kd.bos.ais.core.db.MenuCache;
import kd.bos.ais.core.db.SearchActionParamCache;
import kd.bos.ais.core.db.SearchTypeManager;
import kd.bos.ais.core.searcher.IThirdPartSearcher;
import kd.bos.ais.model.BillForm;
import kd.bos.ais.model.BillSearchParam;
import kd.bos.ais.model.SearchAction;
import kd.bos.ais.model.SearchActionEnum;
import kd.bos.ais.model.SearchRequest;
import kd.bos.ais.model.SearchResultItem;
import kd.bos.ais.model.SearchThumbnail;
import kd.bos.ais.model.SearchTypeEnum;
import kd.bos.ais.model.SemanticSearchSummary;
import kd.bos.ais.model.action.ShowBillListByFilterParam;
import kd.bos.ais.model.form.MenuModel;
import kd.bos.ais.model.searcher.SearchContext;
import kd.bos.ais.model.searcher.SearchTypeBO;
import kd.bos.ais.model.vo.EntitySearchThumbnail;
import kd.bos.ais.util.CollectionUtil;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class SemanticSearcher implements IThirdPartSearcher {

    private static Log log = LogFactory.getLog(SemanticSearcher.class);

    /**
     * The instance is created by class initialisation on the first get() call.
     */
    private static class Holder {
        private static SemanticSearcher instance = new SemanticSearcher();
    }

    /**
     * 获取单例
     *
     * @return
     */
    public static SemanticSearcher get() {
        return SemanticSearcher.Holder.instance;
    }

    /**
     * limit is not used here; the result holds at most one thumbnail.
     */
    @Override
    public List<SearchThumbnail> fastSearch(SearchContext ctx, String text, int limit) {

        return search(ctx, text, (billSearchParam, pageCache) -> packFastResult(billSearchParam, pageCache));
    }

    @Override
    public List<SearchResultItem> fullSearch(SearchContext ctx, String text, int limit) {

        return search(ctx, text, (billSearchParam, pageCache) -> packFullResult(billSearchParam, pageCache));
    }

    /**
     * Returns an empty list when semantic search does not apply or the routed form has no search
     * type in ctx; otherwise a one-element list with fn's value, which is null when packFastResult
     * finds no menu.
     */
    private <T> List<T> search(SearchContext ctx, String text, BiFunction<BillSearchParam, IPageCache, T> fn) {

        SearchRequest searchRequest = ctx.getSearchRequest();
        IPageCache pageCache = ctx.getPageCache();
        if (!hasSemanticSearch(searchRequest, text, pageCache)) {
            return Collections.emptyList();
        }
        BillSearchParam billSearchParam = searchRequest.getNluParam();
        SearchTypeBO type = SearchTypeManager.get().findSearchTypeByNumber(ctx.getSearchType(),
                billSearchParam.getBillFormId());
        if (type == null) {
            return Collections.emptyList();
        }
        return Collections.singletonList(fn.apply(billSearchParam, pageCache));
    }

    private boolean hasSemanticSearch(SearchRequest searchRequest, String text, IPageCache pageCache) {
        String type = searchRequest.getType();
        if (!isSupportNluSearch(type)) {
            return false;
        }
        Boolean semanticSearch = searchRequest.getSemanticSearch();
        // The decision is computed only while the request holds no value; afterwards the stored
        // Boolean is returned, so NLU routing runs once per request even when fast and full search
        // both ask.
        if (semanticSearch == null) {

            // A null type is searched as All, as isSupportNluSearch lets it through.
            BillForm billFormType = type == null ? null : SearchTypeManager.get().fromNumber(type);
            boolean isAll = type == null || type.equalsIgnoreCase(SearchTypeEnum.All.name());
            // A specific type that is not a known bill form cannot be routed, so false is stored
            // without calling NLU.
            if (billFormType == null && !isAll) {
                searchRequest.setSemanticSearch(false);
                return false;
            }
            BillSearchParam billSearchParam = NLUInvoker.get().routeAndParseFilter(billFormType, text,
                    searchRequest.getTs(),
                    pageCache);
            // With All any routed form is accepted; otherwise the routed form id must equal the
            // requested form number ignoring case, so a request for "bill_a" routed to "BILL_A"
            // passes, while one routed to "bill_b" stores false.
            if (billSearchParam != null && (isAll || billSearchParam.getBillFormId()
                    .equalsIgnoreCase(billFormType.getNumber()))) {
                searchRequest.setNluParam(billSearchParam);
                semanticSearch = true;
            } else {
                semanticSearch = false;
            }
        }
        searchRequest.setSemanticSearch(semanticSearch);
        return semanticSearch;
    }

    /**
     * Null and All allow semantic search; AppMenu, App, MPQingCard and Help block it; every other
     * type allows it.
     */
    private boolean isSupportNluSearch(String type) {
        if (type == null || type.equalsIgnoreCase(SearchTypeEnum.All.name())) {
            return true;
        }
        return !(type.equalsIgnoreCase(SearchTypeEnum.AppMenu.name())
                || type.equalsIgnoreCase(SearchTypeEnum.App.name())
                || type.equalsIgnoreCase(SearchTypeEnum.MPQingCard.name())
                || type.equalsIgnoreCase(SearchTypeEnum.Help.name()));
    }

    private SearchThumbnail packFastResult(BillSearchParam billSearchParam, IPageCache pageCache) {

        String billFormId = billSearchParam.getBillFormId();

        // Without a menu entry there is no app or cloud to show, so no thumbnail is built.
        MenuModel menuModel = MenuCache.getEntityMenu(billFormId);
        if (menuModel == null) {
            log.warn(String.format("entity %s has no menu", billFormId));
            return null;
        }
        SearchTypeManager typeManager = SearchTypeManager.get();
        BillForm billFormType = typeManager.fromNumber(billFormId);
        EntitySearchThumbnail thumbnail = new EntitySearchThumbnail();
        thumbnail.setTypeId("SemanticSearch");
        // The type name falls back to empty text when the id is not a known bill form.
        thumbnail.setTypeName(billFormType == null ? "" : typeManager.getCaption(billFormType.getEntityNumber()));
        thumbnail.setTitle(billSearchParam.getInputText());
        thumbnail.setApp(menuModel.getAppName());
        thumbnail.setCloud(menuModel.getCloudName());

        SemanticSearchSummary summary = new SemanticSearchSummary();
        summary.setTitle(billSearchParam.getDesc());
        summary.setApp(menuModel.getAppName());
        summary.setCloud(menuModel.getCloudName());
        SearchAction action = new SearchAction();
        // The UUID keys the filter parameters in the page cache and is the action's only argument;
        // the same action object is set on both the thumbnail and its summary.
        String uuid = UUID.randomUUID().toString();
        SearchActionParamCache.setShowBillListByFilterParam(pageCache, uuid,
                new ShowBillListByFilterParam(uuid,billSearchParam,menuModel));
        action.setKey(SearchActionEnum.SHOW_BILL_LIST_BY_FILTER_IN_APP.getNumber());
        action.setArgs(uuid);
        thumbnail.setAction(action);
        summary.setAction(new SearchAction[]{action});

        thumbnail.setSummary(summary);
        return thumbnail;
    }

    private SearchResultItem packFullResult(BillSearchParam billSearchParam, IPageCache pageCache) {

        SearchResultItem result = new SearchResultItem();
        result.setType("SemanticSearch");
        result.setName(ResManager.loadKDString("语义搜索", "SemanticSearcher_0", "bos-ais-core"));
        result.setSemanticSearch(Boolean.TRUE);
        result.setEntity(SearchTypeManager.get().getCaption(billSearchParam.getBillFormId()));
        result.setFilterDesc(billSearchParam.getDesc());

        // 路由结果展示区域
        String domId = getDomId("semanticSearch");
        // The count is fixed at 1 because the item stands for one routed list.
        result.setCount(1);
        // The action is null when there are no filters, and setAction then leaves the item without
        // one.
        SearchAction action = createShowListByFilterAction(pageCache, domId, billSearchParam);

        setAction(result, action);

        return result;
    }

    private SearchAction createShowListByFilterAction(IPageCache pageCache, String domId, BillSearchParam billSearchParam) {

        // With no filters there is no filtered list to open, so no action is created.
        if (billSearchParam == null || CollectionUtil.isNullOrEmpty(billSearchParam.getFilters())) {
            return null;
        }

        SearchAction action = new SearchAction();
        action.setKey(SearchActionEnum.SHOW_BILL_LIST_BY_FILTER.getNumber());
        action.setDomId(domId);
        String uuid = UUID.randomUUID().toString();
        // Unlike the fast-search param, this one is built from the dom id rather than the menu
        // model.
        SearchActionParamCache.setShowBillListByFilterParam(pageCache, uuid,
                new ShowBillListByFilterParam(domId, billSearchParam));
        action.setArgs(uuid);
        return action;
    }

    private void setAction(SearchResultItem result, Object action) {
        if (action != null) {
            result.setAction(new Object[]{action});
        }
    }


    private String getDomId(String id) {
        // For example "semanticSearch" gives "portal_so_semanticSearch".
        return "portal_so_" + id;
    }

}
