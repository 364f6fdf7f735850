/*
 * Serializes each search action's parameters into the page cache, keyed by prefix plus id, and
 * reads them back later. Each typed pair writes JSON on set and parses it into the same class on
 * get. The single Qing card pair keeps its config string unparsed. A get whose entry is gone
 * throws a KDException with code ais_action_expired instead of returning null, so a caller never
 * receives a null parameter.
 */
package kd.bos.ais.core.db;

import java.util.List;

import kd.bos.ais.model.action.ShowAppMenuParam;
import kd.bos.ais.model.action.ShowBillFormParam;
import kd.bos.ais.model.action.ShowBillListByFilterParam;
import kd.bos.ais.model.action.ShowBillListByPkidParam;
import kd.bos.ais.model.action.ShowQingCardParam;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IPageCache;

/**
 * 搜索动作参数缓存：参数以json存在页面缓存中，动作只带uuid
 */
public class SearchActionParamCache {

    private static final String PREFIX = "ais_action_";

    public static ShowAppMenuParam getShowAppMenuParam(IPageCache pageCache, String uuid) {
        return SerializationUtils.fromJsonString(get(pageCache, uuid), ShowAppMenuParam.class);
    }

    public static void setShowAppMenuParam(IPageCache pageCache, String uuid, ShowAppMenuParam param) {
        put(pageCache, uuid, SerializationUtils.toJsonString(param));
    }

    public static ShowBillListByFilterParam getShowBillListByFilterParam(IPageCache pageCache, String uuid) {
        return SerializationUtils.fromJsonString(get(pageCache, uuid), ShowBillListByFilterParam.class);
    }

    public static void setShowBillListByFilterParam(IPageCache pageCache, String uuid, ShowBillListByFilterParam param) {
        put(pageCache, uuid, SerializationUtils.toJsonString(param));
    }

    public static ShowBillListByPkidParam getShowBillListByPkidParam(IPageCache pageCache, String uuid) {
        return SerializationUtils.fromJsonString(get(pageCache, uuid), ShowBillListByPkidParam.class);
    }

    public static void setShowBillListByPkidParam(IPageCache pageCache, String uuid, ShowBillListByPkidParam param) {
        put(pageCache, uuid, SerializationUtils.toJsonString(param));
    }

    /**
     * The value is returned exactly as stored, without parsing.
     */
    public static String getShowQingCardParam(IPageCache pageCache, String key) {
        return get(pageCache, key);
    }

    public static void setShowQingCardParam(IPageCache pageCache, String key, String config) {
        put(pageCache, key, config);
    }

    /**
     * This shares its key space with the single-card config, so the list and a single config need
     * different keys.
     */
    public static List<ShowQingCardParam> getShowQingCardListParam(IPageCache pageCache, String key) {
        return SerializationUtils.fromJsonStringToList(get(pageCache, key), ShowQingCardParam.class);
    }

    /**
     * The whole list is stored as one JSON array string.
     */
    public static void setShowQingCardListParam(IPageCache pageCache, String key, List<ShowQingCardParam> params) {
        put(pageCache, key, SerializationUtils.toJsonString(params));
    }

    public static ShowBillFormParam getShowBillFormParam(IPageCache pageCache, String uuid) {
        return SerializationUtils.fromJsonString(get(pageCache, uuid), ShowBillFormParam.class);
    }

    public static void setShowBillFormParam(IPageCache pageCache, String uuid, ShowBillFormParam param) {
        put(pageCache, uuid, SerializationUtils.toJsonString(param));
    }

    private static void put(IPageCache pageCache, String key, String value) {
        // The prefix keeps these entries apart from other page cache keys, such as the tokenizer's
        // ais_tokens_ keys.
        pageCache.put(PREFIX + key, value);
    }

    /**
     * 参数不在页面缓存中（页面已重新打开）时提示重新搜索
     */
    private static String get(IPageCache pageCache, String key) {
        String value = pageCache.get(PREFIX + key);
        // Every typed getter passes through here, so a missing entry always throws.
        if (value == null) {
            throw new KDException(new ErrorCode("ais_action_expired",
                    ResManager.loadKDString("搜索结果已失效，请重新搜索", "SearchActionParamCache_0", "bos-ais-core")));
        }
        return value;
    }
}
