/*
 * Manages the data-sync config records that belong to this module, the ones whose mapper is
 * DtsESNLPMapper. Inserts, enable changes, field updates and deletes each end with
 * DtsESNLPMapper.setConfigChange to signal the change. Queries by entity number are limited to
 * this module's records through getAisFilter. insert runs justInsert and then records the saved
 * objects in the optional DtsConfigContext.
 */
package kd.bos.ais.core.db;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.ais.core.EntityConfigProxy;
import kd.bos.ais.core.searcher.DtsESNLPMapper;
import kd.bos.ais.model.DtsConfigContext;
import kd.bos.ais.util.DtsUtil;
import kd.bos.ais.util.OrmUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DtsManager {

    private static final String UPGRADED_KEY = "ais.dts.upgraded";

    public static void upgrade() {
        // The marker is stored in the account-scoped cache before EntityConfigProxy.upgrade runs,
        // so later calls skip the upgrade even if this one throws.
        if (CacheManager.get().get(UPGRADED_KEY) == null) {
            CacheManager.get().put(UPGRADED_KEY, "1");
            EntityConfigProxy.upgrade();
        }
    }

    public static void updateEnable(Object[] dtsPks, boolean enable) {
        for (Object pk : dtsPks) {
            // Each pk gets a fresh object holding only id and enable, and the objects are saved
            // one at a time with update.
            DynamicObject dts = BusinessDataServiceHelper.newDynamicObject(DtsUtil.getDtsConfigEntityName());
            dts.set("id", pk);
            dts.set("enable", enable);
            SaveServiceHelper.update(dts);
        }
        DtsESNLPMapper.setConfigChange();
    }

    public static DynamicObjectCollection query(String[] entityNumbers, String selectFields) {
        // Returns only this module's records among those for the given entity numbers.
        return ORM.create().query(DtsUtil.getDtsConfigEntityName(), selectFields,
                new QFilter[]{new QFilter("entitynumber", "in", entityNumbers), getAisFilter()});
    }

    /**
     * Ids come from the ORM's generator for the sync config entity; insert uses genId(1)[0].
     */
    public static long[] genId(int count) {
        return ORM.create().genLongIds(DtsUtil.getDtsConfigEntityName(), count);
    }

    public static DynamicObject createDtsDO(long dtsId, String entityNumber, String entityFields, boolean enable) {
        DynamicObject dts = BusinessDataServiceHelper.newDynamicObject(DtsUtil.getDtsConfigEntityName());
        dts.set("id", dtsId);
        // The record number is "ais_" plus the entity number, so entity x gets number ais_x.
        dts.set("number", "ais_" + entityNumber);
        dts.set("entitynumber", entityNumber);
        dts.set("entityfields", entityFields);
        dts.set("enable", enable);
        // Setting the mapper marks the record as this module's, and that is the value getAisFilter
        // matches.
        dts.set("mapper", DtsESNLPMapper.class.getName());
        return dts;
    }

    public static void justInsert(List<DynamicObject> dtsList) {
        // An empty list saves nothing and signals no config change.
        if (dtsList.isEmpty()) {
            return;
        }
        SaveServiceHelper.save(dtsList.toArray(new DynamicObject[0]));
        DtsESNLPMapper.setConfigChange();
    }

    public static void justInsert(long dtsId, String entityNumber, String entityFields, boolean enable) {
        justInsert(Collections.singletonList(createDtsDO(dtsId, entityNumber, entityFields, enable)));
    }

    public static DynamicObject insert(String entityNumber, String entityFields, boolean enable, DtsConfigContext ctx) {
        // Generates one id, saves the record, and returns the saved object.
        return insert(Collections.singletonList(createDtsDO(genId(1)[0], entityNumber, entityFields, enable)), ctx).get(0);
    }

    public static List<DynamicObject> insert(List<DynamicObject> dtsList, DtsConfigContext ctx) {
        justInsert(dtsList);
        if (ctx != null) {
            ctx.addDts(dtsList);
        }
        return dtsList;
    }

    public static DynamicObjectCollection queryByPk(Object[] pks, String selectFields) {
        // Unlike query, this is not limited to this module's records.
        return ORM.create().query(DtsUtil.getDtsConfigEntityName(), selectFields, new QFilter[]{new QFilter("id", "in", pks)});
    }

    public static int updateEntityField(long dtsId, String entityFields, boolean enable) {
        // Writes the table directly with SQL, so only these two columns change. enable is stored
        // as the string "1" or "0". The result is the updated row count, which is 0 when no row
        // has that id.
        int count = DB.update(OrmUtil.getDBRouteByEntityNumber(DtsUtil.getDtsConfigEntityName()),
                "UPDATE t_dts_sync_config SET fentityfields = ?, fenable = ? WHERE fid = ?", entityFields, enable ? "1" : "0", dtsId);
        DtsESNLPMapper.setConfigChange();
        return count;
    }

    public static void delete(Object[] dtsPks) {
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(DtsUtil.getDtsConfigEntityName()), dtsPks);
        DtsESNLPMapper.setConfigChange();
    }

    public static QFilter getAisFilter() {
        return new QFilter("mapper", "=", DtsESNLPMapper.class.getName());
    }

    // The platform's sync reads every stored field of the configurable ones.
    public static Set<String> getDtsSupportField(Set<String> fields) {
        // The given set itself is returned, unfiltered.
        return fields;
    }
}
