/*
 * Returns a guide response that points to the searchable-bill config form, but only when the
 * current user's searchable bill form list is empty. Otherwise it returns null, meaning no guide
 * is needed.
 */
package kd.bos.ais.core;

import java.util.HashMap;
import java.util.Map;

import kd.bos.ais.core.db.SearchEntityUserCache;
import kd.bos.ais.model.SearchResponse;
import kd.bos.dataentity.resource.ResManager;

/**
 * 用户没有可搜索的单据时，引导去配置可搜索单据
 */
class SearchConfigGuideService {

    static SearchResponse getGuideResponse() {
        if (!SearchEntityUserCache.get().getSearchableBillForm().isEmpty()) {
            return null;
        }
        Map<String, String> data = new HashMap<>();
        data.put("message", ResManager.loadKDString("还没有可搜索的单据，请先配置需要搜索的单据", "SearchConfigGuideService_0", "bos-ais-core"));
        data.put("appId", "ais");
        data.put("formId", "ais_entity_cfg");
        return new SearchResponse("ConfigGuide", data);
    }
}
