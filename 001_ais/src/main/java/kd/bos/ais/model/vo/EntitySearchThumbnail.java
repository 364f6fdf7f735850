/*
 * SearchThumbnail subtype that adds one SemanticSearchSummary, which is null until setSummary is
 * called.
 */
package kd.bos.ais.model.vo;

import kd.bos.ais.model.SearchThumbnail;
import kd.bos.ais.model.SemanticSearchSummary;

public class EntitySearchThumbnail extends SearchThumbnail {

    private SemanticSearchSummary summary;

    public SemanticSearchSummary getSummary() {
        return summary;
    }

    public void setSummary(SemanticSearchSummary summary) {
        this.summary = summary;
    }
}
