// Stand-in for the host platform: deletes entity rows (and their language rows) by primary key.
package kd.bos.servicehelper.operation;

import java.util.Collections;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;

public class DeleteServiceHelper {

    public static int delete(IDataEntityType dataEntityType, Object[] pks) {
        MainEntityType type = (MainEntityType) dataEntityType;
        if (pks.length == 0) {
            return 0;
        }
        DBRoute route = DBRoute.of(type.getDBRouteKey());
        String in = " WHERE fid IN (" + String.join(",", Collections.nCopies(pks.length, "?")) + ")";
        if (type.hasMultiLangField()) {
            DB.update(route, "DELETE FROM " + type.getAlias() + "_l" + in, pks);
        }
        return DB.update(route, "DELETE FROM " + type.getAlias() + in, pks);
    }
}
