package kd.bos.ais.core;

import kd.bos.ais.model.SearchResponse;

class SearchConfigGuideService {
    static SearchResponse getGuideResponse() { throw new UnsupportedOperationException("todo"); }
}
