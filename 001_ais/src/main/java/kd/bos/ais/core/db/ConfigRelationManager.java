/*
 * Creates rows of the relation entity that link a config record to a referenced record, and
 * deletes them by config key.
 */
package kd.bos.ais.core.db;

import java.util.Collections;

import kd.bos.ais.util.OrmUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ConfigRelationManager {

    public static DynamicObject newDynamicObject(long cfgPk, long refPk) {
        DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("ais_entity_relation");
        relation.set("cfgid", cfgPk);
        relation.set("refid", refPk);
        return relation;
    }

    public static void deleteByCfgPk(Object[] cfgPks) {
        // An empty array returns early, because "IN ()" is not valid SQL.
        if (cfgPks.length == 0) {
            return;
        }
        // One placeholder is built per key, so three keys give "IN (?,?,?)", and the keys are
        // bound as parameters.
        DB.update(OrmUtil.getDBRouteByEntityNumber("ais_entity_relation"), "DELETE FROM t_ais_entity_relation WHERE fcfgid IN ("
                + String.join(",", Collections.nCopies(cfgPks.length, "?")) + ")", cfgPks);
    }
}
