/*
 * Helpers over lists of DynamicObject: collect one property from each element as strings or longs
 * in list order, find the first element whose property equals a value (null when none;
 * Objects.equals lets a null value match a null property), and resolve the database route of an
 * entity from its cached metadata.
 */
package kd.bos.ais.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;

public class OrmUtil {

    public static List<String> getStringValue(List<DynamicObject> list, String property) {
        List<String> result = new ArrayList<>(list.size());
        for (DynamicObject e : list) {
            result.add(e.getString(property));
        }
        return result;
    }

    public static List<Long> getLongValue(List<DynamicObject> list, String property) {
        List<Long> result = new ArrayList<>(list.size());
        for (DynamicObject e : list) {
            result.add(e.getLong(property));
        }
        return result;
    }

    public static DynamicObject findByProperty(List<DynamicObject> list, String property, Object value) {
        for (DynamicObject e : list) {
            if (Objects.equals(e.get(property), value)) {
                return e;
            }
        }
        return null;
    }

    public static DBRoute getDBRouteByEntityNumber(String entityNumber) {
        return DBRoute.of(EntityMetadataCache.getDataEntityType(entityNumber).getDBRouteKey());
    }
}
