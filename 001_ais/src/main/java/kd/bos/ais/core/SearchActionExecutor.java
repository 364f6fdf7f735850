/*
 * Dispatches Ajax events from the search page to methods of this class by reflection and returns
 * what they produce to the front end. execute builds a new executor that holds the form view and
 * page cache, finds a declared method whose name matches the action's number, and calls it with
 * the event argument string. Search handlers parse a JSON request, collect responses from the
 * searchers, then stamp every response with request data such as its timestamp. Show handlers read
 * parameters stored in the page cache under a key and open forms in the view. An exception
 * anywhere in dispatch becomes a single "error" response.
 */
package kd.bos.ais.core;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.ais.core.db.CacheManager;
import kd.bos.ais.core.db.SearchActionParamCache;
import kd.bos.ais.core.db.SearchEntityUserCache;
import kd.bos.ais.core.db.SearchTypeManager;
import kd.bos.ais.core.searcher.FastResultSearcher;
import kd.bos.ais.core.searcher.FullResultSearcher;
import kd.bos.ais.core.sync.MenuClickLogService;
import kd.bos.ais.model.AreaEnum;
import kd.bos.ais.model.AvailableSearchType;
import kd.bos.ais.model.BillSearchParam;
import kd.bos.ais.model.Filter;
import kd.bos.ais.model.SearchActionEnum;
import kd.bos.ais.model.SearchRequest;
import kd.bos.ais.model.SearchResponse;
import kd.bos.ais.model.SearchResultAreaEnum;
import kd.bos.ais.model.SearchResultItem;
import kd.bos.ais.model.action.ShowAppMenuParam;
import kd.bos.ais.model.action.ShowBillFormParam;
import kd.bos.ais.model.action.ShowBillListByFilterParam;
import kd.bos.ais.model.action.ShowBillListByPkidParam;
import kd.bos.ais.model.action.ShowQingCardParam;
import kd.bos.ais.model.dataone.DataOneMessageVO;
import kd.bos.ais.model.form.ShowFormByFilterData;
import kd.bos.ais.model.form.ShowFormByFilterParam;
import kd.bos.ais.model.form.ShowFormFilter;
import kd.bos.ais.model.searcher.AppMenuTypeEnum;
import kd.bos.ais.model.searcher.SearchTypeBO;
import kd.bos.ais.model.vo.ShowQingCardListParamVO;
import kd.bos.ais.model.vo.ShowQingCardParamVO;
import kd.bos.ais.util.ShowFormUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.fulltext.common.util.CommonUtil;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * 搜索时Ajax请求执行器
 */
public class SearchActionExecutor {

    private static final Log log = LogFactory.getLog(SearchActionExecutor.class);
    /**
     * Set by execute on a fresh instance for every event, so handlers only see the view and page
     * cache of the current request.
     */
    private IFormView view;
    private IPageCache pageCache;

    /**
     * Returns whatever the matched handler returns: a response list for searches, null for void
     * show handlers, and null also when no method matches.
     */
    public static Object execute(IFormView view, IPageCache pageCache, SearchActionEnum action, String eventArgs) {
        SearchActionExecutor executor = new SearchActionExecutor();
        executor.setView(view);
        executor.setPageCache(pageCache);
        String methodName = action.getNumber();
        try {
            for (Method m : executor.getClass().getDeclaredMethods()) {
                // The match ignores case, so an action number spelled in different case from the
                // Java method name still reaches that method.
                if (m.getName().equalsIgnoreCase(methodName)) {
                    return invokeMethod(executor, m, eventArgs);
                }
            }
            // An unknown action is only logged and yields null, not an error response.
            log.warn(String.format("未实现的搜索事件：%s", action.name()));
            return null;
        } catch (Exception e) {
            String msg = CommonUtil.getStackTrace(e);
            log.warn("搜索遇到问题。" + msg);
            return packageException(e);
        }
    }

    /**
     * 打包异常信息
     *
     * @param exp 异常
     * @return List<SearchResponse>
     */
    private static List<SearchResponse> packageException(Throwable exp) {
        String errMsg, errorCode;
        // Unwraps one level of cause, so a KDException thrown by a handler is recognised even
        // though reflection wrapped it.
        exp = exp.getCause() != null ? exp.getCause() : exp;
        // KDException messages reach the user with their own error code. For example, a blank
        // search word gives code "nlp input error" with its message placed into the "%s，请联系管理员"
        // format. Any other exception gets a generic message and the code "error".
        if (exp instanceof KDException) {
            String formatStr = ResManager.loadKDString("%s，请联系管理员", "BizError", "bos-ais-core");
            errMsg = String.format(formatStr, exp.getMessage());
            errorCode = ((KDException) exp).getErrorCode().getCode();
        } else {
            errMsg = ResManager.loadKDString("服务器内部错误，请联系管理员", "InternalError", "bos-ais-core");
            errorCode = "error";
        }
        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("errorMsg", errMsg);
        dataMap.put("errorCode", errorCode);
        // The current request's trace id is returned alongside the message.
        dataMap.put("traceId", RequestContext.get().getTraceId());
        List<SearchResponse> responses = new ArrayList<>();
        responses.add(new SearchResponse("error", dataMap));
        return responses;
    }

    /**
     * A blank eventArgs calls the handler with no arguments, and any other value passes it as one
     * String. A no-argument handler such as searchType therefore needs blank eventArgs. A mismatch
     * in either direction makes invoke throw IllegalArgumentException, which execute turns into an
     * error response.
     */
    private static Object invokeMethod(SearchActionExecutor executor, Method m, String eventArgs)
            throws IllegalAccessException, InvocationTargetException {
        if (StringUtils.isBlank(eventArgs)) {
            return m.invoke(executor);
        }
        return m.invoke(executor, eventArgs);
    }

    /*========================工具方法开始============================*/

    /**
     * 解析前端传来的eventArgs参数
     *
     * @param args eventArgs参数
     * @return SearchRequest
     */
    private SearchRequest parseArgs(String args) {
        // Throws KDException when the JSON deserialises to null or the text is blank. The text is
        // trimmed before it is cut, so surrounding spaces do not count towards the 80-character
        // limit. A 100-character word keeps its first 80 characters.
        SearchRequest req = SerializationUtils.fromJsonString(args, SearchRequest.class);
        checkNull(req, getSearchRequestErrorMsg());
        String text = req.getText();
        checkText(text);
        //去除文本空格
        text = text.trim();
        if (text.length() > 80) {
            //截断过长的文本
            text = text.substring(0, 80);
        }
        req.setText(text);
        // Sets the detail-log flag on the shared CacheManager from the request's debug flag.
        CacheManager.get().setShowDetailLog(req.isDebug());
        return req;
    }

    private void checkText(String text) {
        if (StringUtils.isBlank(text)) {
            // Uses the same "nlp input error" code as checkNull, so packageException reports both
            // with that code.
            throw new KDException(
                    new ErrorCode("nlp input error", ResManager.loadKDString("搜索词不能为空", "SearchActionExecutor_1", "bos-ais-core")));
        }
    }

    private void checkNull(Object p, String msg) {
        if (p == null) {
            throw new KDException(new ErrorCode("nlp input error", msg));
        }
    }

    /**
     * Builds the message for a null deserialisation result from the simple class name, giving
     * "SearchRequest".
     */
    private String getSearchRequestErrorMsg() {
        return String.format(ResManager.loadKDString("%s反序列化之后为null", "SearchActionExecutor_5", "bos-ais-core"),
                SearchRequest.class.getSimpleName());
    }

    /*========================工具方法结束============================*/

    /**
     * 获取搜索类型
     */
    public List<SearchResponse> searchType() {
        // Returns one response keyed SearchType. It takes no parameter, so it is only reached when
        // eventArgs is blank.
        SearchResponse resp = new SearchResponse();
        resp.setKey(AreaEnum.SearchType.name());
        resp.setData(SearchTypeManager.get().getSearchType());
        return Collections.singletonList(resp);
    }

    /**
     * 获取最近使用的菜单
     */
    public List<SearchResponse> lastMenu() {
        SearchResponse resp = new SearchResponse();
        resp.setKey(AreaEnum.LastMenu.name());
        // A failure to read recent menus degrades to an empty list instead of an error response.
        try {
            resp.setData(MenuClickLogService.getLastMenu(pageCache));
        } catch (Exception e) {
            log.warn("lastMenu error. " + e.getMessage(), e);
            resp.setData(Collections.emptyList());
        }
        // Runs whether or not the menu lookup failed.
        SearchEntityUserCache.get().doGetSearchableBillForm();
        return Collections.singletonList(resp);
    }

    /**
     * 快速搜索
     */
    public List<SearchResponse> fastResult(String args) {
        // Start time used only for the duration written to the info log.
        long start = System.currentTimeMillis();
        SearchRequest req = parseArgs(args);
        List<SearchResponse> result = new ArrayList<>();
        // Maps the request's type to the search types handed to the searcher.
        List<SearchTypeBO> searchTypes = SearchTypeManager.get().getToSearchType(req.getType());
        result.add(FastResultSearcher.get().fastSearch(req, searchTypes, pageCache, view));
        // The trimmed, truncated text and the request's ts are copied onto every response, so each
        // one echoes the request it answers.
        addInput(result, req.getText());
        setResponseTs(result, req.getTs());
        log.info(String.format("ais--fastResult %s takes time: %s ms", req.getText(), System.currentTimeMillis() - start));
        return result;
    }

    private void addInput(List<SearchResponse> list, String input) {
        list.forEach(e -> e.setInput(input));
    }

    /**
     * NLP搜索
     */
    public List<SearchResponse> nlpSearch(String args) {
        // A full request, where partUpdate is false, starts with header responses: user info, the
        // title text, the requested type and, when one exists, a guide response. The full-search
        // results follow them. A partial update returns only the search results.
        List<SearchResponse> result = new ArrayList<>();
        SearchRequest req = parseArgs(args);
        if (!req.isPartUpdate()) {
            result.add(UserInfoService.get().getUserInfo());
            result.add(new SearchResponse(SearchResultAreaEnum.Title.name(), req.getText()));
            result.add(new SearchResponse(SearchResultAreaEnum.SearchType.name(), req.getType()));
            addResponse(result, SearchConfigGuideService.getGuideResponse());
        }
        List<SearchTypeBO> searchTypes = SearchTypeManager.get().getToSearchType(req.getType());
        result.addAll(FullResultSearcher.get().fullSearch(req, searchTypes, pageCache, view));
        // Stamps searchId and partUpdate on every response, header responses included.
        addReqData(result, req);
        setResponseTs(result, req.getTs());
        return result;
    }

    /**
     * Skips null, because the guide response may be absent.
     */
    private void addResponse(List<SearchResponse> list, SearchResponse e) {
        if (e != null) {
            list.add(e);
        }
    }

    private void addReqData(List<SearchResponse> list, SearchRequest req) {
        list.forEach(e -> {
            e.setSearchId(req.getSearchId());
            e.setPartUpdate(req.isPartUpdate());
        });
    }

    /**
     * 语义搜索
     */
    public List<SearchResponse> semanticSearch(String args) {
        // Returns the title followed by one semantic result. Unlike nlpSearch, it sets no searchId
        // or partUpdate.
        List<SearchResponse> result = new ArrayList<>();
        SearchRequest req = parseArgs(args);
        result.add(new SearchResponse(SearchResultAreaEnum.Title.name(), req.getText()));
        List<SearchTypeBO> searchTypes = SearchTypeManager.get().getToSearchType(req.getType());
        result.add(FullResultSearcher.get().onlySemanticSearch(req, searchTypes, pageCache, view));
        setResponseTs(result, req.getTs());
        return result;
    }

    /**
     * 社区服务搜索
     */
    public List<SearchResponse> helpSearch(String args) {
        List<SearchResponse> result = new ArrayList<>();
        // When community search is off, one empty response is returned before the arguments are
        // parsed, so it carries no timestamp.
        if (!SearchConfig.isSearchHelp()) {
            result.add(new SearchResponse());
            return result;
        }
        SearchRequest req = parseArgs(args);
        AvailableSearchType availableSearchType = SearchTypeManager.get().getAvailableSearchType();
        SearchResultItem item = FullResultSearcher.get().searchHelp(req, availableSearchType);
        // Only a non-empty help result is packed into a catalog response. Otherwise an empty
        // response keeps the list at one element.
        if (item.getCount() > 0) {
            result.add(FullResultSearcher.get().packCatalog(item, req.getSearchId()));
        } else {
            result.add(new SearchResponse());
        }
        setResponseTs(result, req.getTs());
        return result;
    }

    /**
     * AI推荐
     */
    public List<SearchResponse> aiRec(String args) {
        List<SearchResponse> result = new ArrayList<>();
        SearchRequest req = parseArgs(args);
        List<SearchTypeBO> searchTypes = SearchTypeManager.get().getToSearchType(req.getType());
        // Follows the same pattern as fastResult, with the recommender in place of the fast
        // searcher.
        result.add(AIRecommender.get().search(req, searchTypes, pageCache, view));
        addInput(result, req.getText());
        setResponseTs(result, req.getTs());
        return result;
    }

    /**
     * 设置时间戳
     */
    private void setResponseTs(List<SearchResponse> result, long reqTs) {
        // Every response, headers included, gets the same request timestamp.
        for (SearchResponse response : result) {
            response.setTs(reqTs);
        }
    }

    /**
     * 启动上传数据入口
     */
    public Object dataOne(String args) {
        // Returns "success" only when both posting and reporting finish. Any exception is logged
        // and yields "exception", even if postData had already succeeded before report failed.
        try {
            List<DataOneMessageVO> msgVOList = SerializationUtils.fromJsonStringToList(args, DataOneMessageVO.class);
            DataOneService.get().postData(msgVOList);
            ReportUserBehaviorService.report(msgVOList);
            return "success";
        } catch (Exception e) {
            log.warn("上传数据到DataOne遇到问题：" + e.getMessage(), e);
        }
        return "exception";
    }

    /**
     * 打开应用
     */
    public void showApp(String appId) {
        // The event argument is used directly as the app id, with no page-cache lookup.
        ShowFormUtil.showApp(appId, view);
    }

    /**
     * 打开应用菜单
     */
    public void showAppMenu(String uuid) {
        // The uuid is a key into parameters stored earlier in the page cache. DEV menus open by
        // app and menu id, QING menus pass the whole parameter, and any other type is only logged,
        // so nothing opens.
        ShowAppMenuParam param = SearchActionParamCache.getShowAppMenuParam(pageCache, uuid);
        String type = param.getType();
        String appId = param.getAppId();
        String menuId = param.getMenuId();
        if (AppMenuTypeEnum.DEV.getType().equals(type)) {
            //开发态应用
            ShowFormUtil.showAppMenu(appId, menuId, view);
        } else if (AppMenuTypeEnum.QING.getType().equals(type)) {
            ShowFormUtil.showQingAppMenu(param, view);
        } else {
            log.warn("unknow app menu type: " + type);
        }
    }

    /**
     * 打开按条件查询的单据列表，在具体应用内部
     */
    public void showBillListByFilterInApp(String uuid) {
        // Delegates the in-app filtered list to ShowFormUtil together with the stored menu model.
        ShowBillListByFilterParam param = SearchActionParamCache.getShowBillListByFilterParam(pageCache, uuid);
        BillSearchParam billSearchParam = param.getBillSearchParam();
        ShowFormUtil.showBillListByFilterInApp(billSearchParam, param.getMenuModel(), view);
    }

    /**
     * 打开按条件查询的单据列表，不在具体应用内部，是聚合的
     */
    public void showBillListByFilter(String uuid) {
        // Opens the bill's list form inside the "nlp_search_result_ctrl" container without a
        // title. The DOM id is passed as "elementId" and the filters as "searchValueMap", so the
        // list plugin can place itself and apply the search.
        ShowBillListByFilterParam param = SearchActionParamCache.getShowBillListByFilterParam(pageCache, uuid);
        String domId = param.getDomId();
        BillSearchParam billSearchParam = param.getBillSearchParam();
        String billFormId = billSearchParam.getBillFormId();
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        parameter.setShowTitle(false);
        // The list form id comes from the bill form's list configuration, not from the bill form
        // id itself.
        FormConfig formConfig = FormMetadataCache.getListFormConfig(billFormId);
        parameter.setFormId(formConfig.getListFormId());
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("nlp_search_result_ctrl");
        //将参数字符串传递到列表插件
        Map<String, String> customParams = new HashMap<>();
        customParams.put("elementId", domId);
        parameter.getOpenStyle().setCustParam(customParams);
        Map<String, Object> searchValueMap = packSearchValueMap(billSearchParam);
        parameter.setCustomParam("searchValueMap", searchValueMap);
        log.info("ais-showForm customParam searchValueMap: " + SerializationUtils.toJsonString(searchValueMap));
        view.showForm(parameter);
    }

    /**
     * 打包searchValueMap参数，只需要按过滤条件过滤的json数据
     */
    private Map<String, Object> packSearchValueMap(BillSearchParam billSearchParam) {
        // Converts the bill search into the filter JSON shape. Each filter's cp, field, value and
        // id are copied in order, and the current trace id is used as request_id.
        ShowFormByFilterData filterData = new ShowFormByFilterData();
        filterData.setBillFormId(billSearchParam.getBillFormId());
        filterData.setRequest_id(RequestContext.get().getTraceId());
        filterData.setDesc(billSearchParam.getDesc());
        // Sized to the filter count; getFilters must not be null here.
        List<ShowFormFilter> filterList = new ArrayList<>(billSearchParam.getFilters().size());
        for (Filter e : billSearchParam.getFilters()) {
            ShowFormFilter showFormFilter = new ShowFormFilter();
            showFormFilter.setCp(e.getCp());
            showFormFilter.setField(e.getField());
            showFormFilter.setValue(e.getValue());
            showFormFilter.setId(e.getId());
            filterList.add(showFormFilter);
        }
        filterData.setFilter(filterList);
        ShowFormByFilterParam filterParam = new ShowFormByFilterParam();
        filterParam.setData(filterData);
        Map<String, Object> searchValueMap = new HashMap<>();
        // mainFilterContent is a one-element list holding the search input text.
        searchValueMap.put("mainFilterContent", Collections.singletonList(billSearchParam.getInputText()));
        searchValueMap.put("mainFilters", filterParam);
        return searchValueMap;
    }

    /**
     * 打开按ID查询的单据列表
     */
    public void showBillListByPkid(String uuid) {
        // Opens the same kind of in-container list as showBillListByFilter, but restricted to the
        // given primary keys through link-query ids.
        ShowBillListByPkidParam param = SearchActionParamCache.getShowBillListByPkidParam(pageCache, uuid);
        String billFormId = param.getBillFormId();
        String domId = param.getDomId();
        Object[] billPkids = param.getBillPkids();
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        parameter.setShowTitle(false);
        FormConfig formConfig = FormMetadataCache.getListFormConfig(billFormId);
        parameter.setFormId(formConfig.getListFormId());
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("nlp_search_result_ctrl");
        //将参数字符串传递到列表插件
        Map<String, String> customParams = new HashMap<>();
        customParams.put("elementId", domId);
        parameter.getOpenStyle().setCustParam(customParams);
        // A null id array adds no link-query ids.
        if (billPkids != null) {
            for (Object id : billPkids) {
                parameter.addLinkQueryPkId(id);
            }
        }
        view.showForm(parameter);
    }

    /**
     * 页面上展示轻云卡片表单
     *
     * @param json 参数
     */
    public void showQingCard(String json) {
        // The JSON carries a cache key and a DOM id. The stored card configuration is rendered
        // into "nlp_searching_ctrl", not into the result container.
        ShowQingCardParamVO vo = SerializationUtils.fromJsonString(json, ShowQingCardParamVO.class);
        String config = SearchActionParamCache.getShowQingCardParam(pageCache, vo.getParam());
        String domId = vo.getId();
        ShowFormUtil.showQingCard(view, "nlp_searching_ctrl", domId, config);
    }

    /**
     * 展示轻云卡片form list
     *
     * @param json 参数
     */
    public void showQingCardList(String json) {
        ShowQingCardListParamVO vo = SerializationUtils.fromJsonString(json, ShowQingCardListParamVO.class);
        List<String> ids = vo.getDomIdList();
        List<ShowQingCardParam> params = SearchActionParamCache.getShowQingCardListParam(pageCache, vo.getArgs());
        // The i-th card gets the i-th DOM id, so the id list must be at least as long as the
        // parameter list. A shorter list throws, and execute turns that into an error response.
        for (int i = 0; i < params.size(); i++) {
            ShowQingCardParam p = params.get(i);
            p.setDomId(ids.get(i));
        }
        ShowFormUtil.showQingCard(view, "nlp_search_result_ctrl", params);
    }

    public void showBillForm(String uuid) {
        // Opens one bill by app, form id and primary key taken from the cached parameter.
        ShowBillFormParam param = SearchActionParamCache.getShowBillFormParam(pageCache, uuid);
        ShowFormUtil.openBill(param.getAppFid(), param.getBillFormId(), param.getBillPkId(), view);
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void setPageCache(IPageCache pageCache) {
        this.pageCache = pageCache;
    }
}
