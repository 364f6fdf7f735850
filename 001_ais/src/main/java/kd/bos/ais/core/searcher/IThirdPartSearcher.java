/*
 * Contract for a pluggable searcher that takes a search context, text and limit, and returns
 * quick-search thumbnails or full-result catalog items.
 */
package kd.bos.ais.core.searcher;

import java.util.List;

import kd.bos.ais.model.SearchResultItem;
import kd.bos.ais.model.SearchThumbnail;
import kd.bos.ais.model.searcher.SearchContext;

public interface IThirdPartSearcher {
    List<SearchThumbnail> fastSearch(SearchContext ctx, String text, int limit);

    List<SearchResultItem> fullSearch(SearchContext ctx, String text, int limit);
}
