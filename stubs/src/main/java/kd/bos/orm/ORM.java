// Stand-in for the host platform: reads entity rows from their tables (base data fields give the stored key).
package kd.bos.orm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public static String column(FieldProp p) {
        return (p.isMultiLang() ? "L." : "A.") + p.getAlias();
    }

    public DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return query(entity, fields, filters, null, 0);
    }

    public DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, fields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<FieldProp> props = new ArrayList<>();
        if (fields == null) {
            for (IDataEntityProperty p : type.getProperties()) {
                props.add((FieldProp) p);
            }
        } else {
            props.add(type.getField("id"));
            for (String f : fields.split(",")) {
                if (!f.trim().isEmpty() && !"id".equals(f.trim())) {
                    props.add(type.getField(f.trim()));
                }
            }
        }
        props.removeIf(p -> "entry".equals(p.getType()));
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT ");
        for (int i = 0; i < props.size(); i++) {
            sql.append(i > 0 ? ", " : "").append(column(props.get(i))).append(" c").append(i);
        }
        sql.append(from(type, filters, params));
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            String sep = " ORDER BY ";
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                sql.append(sep).append(column(type.getField(words[0]))).append(words.length > 1 ? " " + words[1] : "");
                sep = ", ";
            }
        }
        if (top > 0) {
            sql.append(" LIMIT ").append(top);
        }
        return DB.query(DBRoute.of(type.getDBRouteKey()), sql.toString(), params.toArray(), rs -> {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            while (rs.next()) {
                DynamicObject row = new DynamicObject(type);
                for (int i = 0; i < props.size(); i++) {
                    row.set(props.get(i).getName(), props.get(i).fromDb(rs, "c" + i));
                }
                rows.add(row);
            }
            return rows;
        });
    }

    public int count(String algoKey, String entity, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<Object> params = new ArrayList<>();
        String sql = "SELECT COUNT(*)" + from(type, filters, params);
        return DB.query(DBRoute.of(type.getDBRouteKey()), sql, params.toArray(), rs -> rs.next() ? rs.getInt(1) : 0);
    }

    public long[] genLongIds(String entity, int count) {
        long[] ids = new long[count];
        DB.query(DBRoute.meta, "SELECT NEXT VALUE FOR kd_id_seq FROM SYSTEM_RANGE(1, ?)", new Object[]{count}, rs -> {
            for (int i = 0; rs.next(); i++) {
                ids[i] = rs.getLong(1);
            }
            return null;
        });
        return ids;
    }

    private static String from(MainEntityType type, QFilter[] filters, List<Object> params) {
        StringBuilder sql = new StringBuilder(" FROM ").append(type.getAlias()).append(" A");
        if (type.hasMultiLangField()) {
            sql.append(" LEFT JOIN ").append(type.getAlias()).append("_l L ON L.fid = A.fid AND L.flocaleid = ?");
            params.add(Lang.get().toString());
        }
        String sep = " WHERE ";
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null) {
                sql.append(sep).append(f.toSql(type, params));
                sep = " AND ";
            }
        }
        return sql.toString();
    }
}
