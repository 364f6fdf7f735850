/*
 * Runs a semantic fast search for the request text and returns the hits as the AI recommendation
 * area of a search response. A lazily created single instance is reached through get(). search
 * builds a search context from the request, search types and page cache, asks the semantic
 * searcher for at most the configured fast-result limit, then drops null hits.
 */
package kd.bos.ais.core;

import java.util.ArrayList;
import java.util.List;

import kd.bos.ais.core.searcher.impl.SemanticSearcher;
import kd.bos.ais.model.AreaEnum;
import kd.bos.ais.model.SearchRequest;
import kd.bos.ais.model.SearchResponse;
import kd.bos.ais.model.SearchThumbnail;
import kd.bos.ais.model.searcher.SearchContext;
import kd.bos.ais.model.searcher.SearchTypeBO;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * AI推荐：语义搜索把搜索词路由到单据并解析出条件
 */
public class AIRecommender {

    private static class Holder {
        private static final AIRecommender instance = new AIRecommender();
    }

    public static AIRecommender get() {
        return Holder.instance;
    }

    public SearchResponse search(SearchRequest req, List<SearchTypeBO> searchTypes, IPageCache pageCache, IFormView view) {
        List<SearchThumbnail> data = new ArrayList<>(SemanticSearcher.get().fastSearch(
                new SearchContext(req, searchTypes, pageCache), req.getText(), SearchConfig.getFastResultLimit()));
        // The hits are first copied into an ArrayList, so removeIf works whatever list fastSearch
        // returns.
        data.removeIf(e -> e == null);
        return new SearchResponse(AreaEnum.AiRec.name(), data);
    }
}
