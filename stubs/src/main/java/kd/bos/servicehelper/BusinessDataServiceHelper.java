// Stand-in for the host platform: loads full entity rows, base data fields resolved to the referenced rows.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject[] rows = load(entity, null, new QFilter[]{new QFilter("id", "=", pk)});
        return rows.length == 0 ? null : rows[0];
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        DynamicObject[] rows = ORM.create().query(entity, fields, filters).toArray(new DynamicObject[0]);
        for (DynamicObject row : rows) {
            for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
                Object key = row.get(p.getName());
                if (p instanceof BasedataProp && row.isLoaded(p.getName()) && key != null) {
                    row.set(p.getName(), loadSingle(key, ((BasedataProp) p).getBaseEntityId()));
                }
            }
        }
        return rows;
    }
}
