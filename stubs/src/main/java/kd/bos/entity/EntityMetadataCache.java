// Stand-in for the host platform: the entity types registered from the kd-metadata.json definitions.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> BY_NUMBER = new ConcurrentHashMap<>();
    private static final Map<String, MainEntityType> BY_ID = new ConcurrentHashMap<>();

    public static MainEntityType register(JSONObject def) {
        MainEntityType type = new MainEntityType(def);
        BY_NUMBER.put(type.getName(), type);
        BY_ID.put(def.containsKey("id") ? def.getString("id") : type.getName(), type);
        return type;
    }

    public static MainEntityType getDataEntityType(String number) {
        return found(BY_NUMBER.get(number), number);
    }

    public static MainEntityType getDataEntityTypeById(String id) {
        return found(BY_ID.get(id), id);
    }

    public static AppInfo getAppInfo(String appNumber) {
        DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "name",
                new QFilter[]{new QFilter("number", "=", appNumber)});
        return app == null ? null : new AppInfo(new LocaleString(app.getString("name")));
    }

    private static MainEntityType found(MainEntityType type, String key) {
        if (type == null) {
            throw new KDException(new ErrorCode("bos.metadata.notfound", "实体元数据不存在：" + key));
        }
        return type;
    }
}
