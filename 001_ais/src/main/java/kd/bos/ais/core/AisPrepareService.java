/*
 * Warms the per-user cache of searchable bill forms before any search is made.
 */
package kd.bos.ais.core;

import kd.bos.ais.core.db.SearchEntityUserCache;

/**
 * 打开搜索框时预先把用户可搜索的单据放进缓存
 */
public class AisPrepareService {

    public static void prepare() {
        SearchEntityUserCache.get().doGetSearchableBillForm();
    }
}
