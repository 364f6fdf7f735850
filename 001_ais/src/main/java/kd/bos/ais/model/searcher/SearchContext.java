/*
 * Immutable bundle of one SearchRequest, its list of SearchTypeBO entries and an IPageCache, all
 * fixed at construction.
 */
package kd.bos.ais.model.searcher;

import java.util.List;

import kd.bos.ais.model.SearchRequest;
import kd.bos.form.IPageCache;

public class SearchContext {

    private final SearchRequest searchRequest;
    /**
     * The list reference is final, but whoever holds the list can still change its contents.
     */
    private final List<SearchTypeBO> searchType;
    private final IPageCache pageCache;

    public SearchContext(SearchRequest searchRequest, List<SearchTypeBO> searchType, IPageCache pageCache) {
        this.searchRequest = searchRequest;
        this.searchType = searchType;
        this.pageCache = pageCache;
    }

    public SearchRequest getSearchRequest() {
        return searchRequest;
    }

    public List<SearchTypeBO> getSearchType() {
        return searchType;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }
}
