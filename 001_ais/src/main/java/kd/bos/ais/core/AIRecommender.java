package kd.bos.ais.core;

import java.util.List;

import kd.bos.ais.model.SearchRequest;
import kd.bos.ais.model.SearchResponse;
import kd.bos.ais.model.searcher.SearchTypeBO;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public class AIRecommender {
    public static AIRecommender get() { throw new UnsupportedOperationException("todo"); }
    public SearchResponse search(SearchRequest req, List<SearchTypeBO> searchTypes, IPageCache pageCache, IFormView view) { throw new UnsupportedOperationException("todo"); }
}
