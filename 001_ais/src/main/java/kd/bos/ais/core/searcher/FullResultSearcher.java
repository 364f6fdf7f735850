package kd.bos.ais.core.searcher;

import java.util.List;

import kd.bos.ais.model.AvailableSearchType;
import kd.bos.ais.model.SearchRequest;
import kd.bos.ais.model.SearchResponse;
import kd.bos.ais.model.SearchResultItem;
import kd.bos.ais.model.searcher.SearchTypeBO;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public class FullResultSearcher {
    public static FullResultSearcher get() { throw new UnsupportedOperationException("todo"); }
    public List<SearchResponse> fullSearch(SearchRequest req, List<SearchTypeBO> searchTypes, IPageCache pageCache, IFormView view) { throw new UnsupportedOperationException("todo"); }
    public SearchResponse onlySemanticSearch(SearchRequest req, List<SearchTypeBO> searchTypes, IPageCache pageCache, IFormView view) { throw new UnsupportedOperationException("todo"); }
    public SearchResultItem searchHelp(SearchRequest req, AvailableSearchType availableSearchType) { throw new UnsupportedOperationException("todo"); }
    public SearchResponse packCatalog(SearchResultItem item, String searchId) { throw new UnsupportedOperationException("todo"); }
}
