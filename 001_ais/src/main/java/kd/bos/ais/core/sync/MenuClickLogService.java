/*
 * Reads recently used menus from the click-log index on the act Elasticsearch cluster and turns
 * them into development-menu thumbnails. The page-cache overload supplies the current request
 * context and the configured limit to the overload that runs the Elasticsearch query.
 */
package kd.bos.ais.core.sync;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.collapse.CollapseBuilder;
import org.elasticsearch.search.sort.SortOrder;

import kd.bos.ais.core.SearchConfig;
import kd.bos.ais.core.searcher.FastResultSearcher;
import kd.bos.ais.model.SearchThumbnail;
import kd.bos.ais.model.searcher.AppMenuTypeEnum;
import kd.bos.ais.util.Constants;
import kd.bos.ais.util.DtsUtil;
import kd.bos.ais.util.EsUtil;
import kd.bos.context.RequestContext;
import kd.bos.form.IPageCache;

/**
 * 最近使用的菜单：读act集群上的菜单点击日志
 * 索引portal_menu_click_log，文档{userId, menuId, menuName, appId, formId, clickTime(毫秒)}
 */
public class MenuClickLogService {

    public static final String INDEX = "portal_menu_click_log";

    public static List<SearchThumbnail> getLastMenu(IPageCache pageCache) throws IOException {
        List<SearchThumbnail> result = new ArrayList<>();
        // Each document's menuName, appId and menuId fill the thumbnail; app name, form id and
        // params stay null.
        for (Map<String, Object> doc : getLastMenu(RequestContext.get(), SearchConfig.getLastMenuLimit())) {
            result.add(FastResultSearcher.menuThumbnail(pageCache, AppMenuTypeEnum.DEV, (String) doc.get("menuName"),
                    (String) doc.get("appId"), (String) doc.get("menuId"), null, null, null));
        }
        return result;
    }

    /**
     * 用户点击过的菜单，最新的在前，同一菜单只取一次
     */
    public static List<Map<String, Object>> getLastMenu(RequestContext rc, int limit) throws IOException {
        // Host, HTTP port, username and password come from the act server configuration. The port
        // must parse as an integer, or parseInt throws NumberFormatException.
        Map<String, String> config = DtsUtil.getServerConfig("act");
        // try-with-resources closes the client when the lookup ends, so each call creates and
        // closes its own client.
        try (RestHighLevelClient client = EsUtil.createRestHighLevelClient(config.get(Constants.SERVER_IP),
                Integer.parseInt(config.get(Constants.SERVER_HTTP_PORT)), config.get(Constants.SERVER_USERNAME),
                config.get(Constants.SERVER_PW))) {
            // Filters on the current user id, sorts newest first, and collapses on the keyword
            // form of menuId, so each menu appears once, with its latest click.
            SearchSourceBuilder builder = new SearchSourceBuilder()
                    .query(QueryBuilders.termQuery("userId", rc.getCurrUserId()))
                    .sort("clickTime", SortOrder.DESC)
                    .collapse(new CollapseBuilder(DtsUtil.addKeywordSuffix("menuId")))
                    .size(limit);
            // Lenient index options keep a missing index from raising an error.
            SearchRequest req = new SearchRequest(INDEX).source(builder).indicesOptions(IndicesOptions.lenientExpandOpen());
            List<Map<String, Object>> result = new ArrayList<>();
            // Hits are copied as source maps in sort order, newest click first.
            for (SearchHit hit : client.search(req, RequestOptions.DEFAULT).getHits().getHits()) {
                result.add(hit.getSourceAsMap());
            }
            return result;
        }
    }
}
