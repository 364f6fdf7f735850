// Stand-in for the host platform: inserts rows (new ids when missing) and updates only the loaded or set properties.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.lang.Lang;
import kd.bos.orm.ORM;

public class SaveServiceHelper {

    public static DynamicObject[] save(DynamicObject[] objects) {
        for (DynamicObject o : objects) {
            MainEntityType type = (MainEntityType) o.getDataEntityType();
            if (o.getPkValue() == null || "0".equals(o.getString("id"))) {
                long id = ORM.create().genLongIds(type.getName(), 1)[0];
                o.set("id", "text".equals(type.getField("id").getType()) ? (Object) String.valueOf(id) : id);
            }
            List<FieldProp> columns = new ArrayList<>();
            List<FieldProp> langColumns = new ArrayList<>();
            split(type, o, false, columns, langColumns);
            List<Object> values = new ArrayList<>();
            StringBuilder names = new StringBuilder();
            for (FieldProp p : columns) {
                names.append(names.length() > 0 ? ", " : "").append(p.getAlias());
                values.add(p.toDbValue(o.get(p.getName())));
            }
            // Every object goes through an INSERT here, even one whose id is already set, whereas
            // the platform's save also updates rows that already exist.
            DB.update(DBRoute.of(type.getDBRouteKey()), "INSERT INTO " + type.getAlias() + " (" + names + ") VALUES ("
                    + String.join(",", Collections.nCopies(values.size(), "?")) + ")", values.toArray());
            saveLang(type, o, langColumns);
        }
        return objects;
    }

    public static void update(DynamicObject[] objects) {
        for (DynamicObject o : objects) {
            update(o);
        }
    }

    public static void update(DynamicObject o) {
        MainEntityType type = (MainEntityType) o.getDataEntityType();
        List<FieldProp> columns = new ArrayList<>();
        List<FieldProp> langColumns = new ArrayList<>();
        split(type, o, true, columns, langColumns);
        columns.remove(0);
        if (!columns.isEmpty()) {
            List<Object> values = new ArrayList<>();
            StringBuilder sets = new StringBuilder();
            for (FieldProp p : columns) {
                sets.append(sets.length() > 0 ? ", " : "").append(p.getAlias()).append(" = ?");
                values.add(p.toDbValue(o.get(p.getName())));
            }
            values.add(o.getPkValue());
            DB.update(DBRoute.of(type.getDBRouteKey()), "UPDATE " + type.getAlias() + " SET " + sets + " WHERE fid = ?",
                    values.toArray());
        }
        saveLang(type, o, langColumns);
    }

    private static void split(MainEntityType type, DynamicObject o, boolean loadedOnly, List<FieldProp> columns,
            List<FieldProp> langColumns) {
        for (IDataEntityProperty ip : type.getProperties()) {
            FieldProp p = (FieldProp) ip;
            if (!"entry".equals(p.getType()) && (!loadedOnly || o.isLoaded(p.getName()) || "id".equals(p.getName()))) {
                (p.isMultiLang() ? langColumns : columns).add(p);
            }
        }
    }

    private static void saveLang(MainEntityType type, DynamicObject o, List<FieldProp> langColumns) {
        if (langColumns.isEmpty()) {
            return;
        }
        DBRoute route = DBRoute.of(type.getDBRouteKey());
        String table = type.getAlias() + "_l";
        String lang = Lang.get().toString();
        List<Object> values = new ArrayList<>();
        StringBuilder sets = new StringBuilder();
        StringBuilder names = new StringBuilder();
        for (FieldProp p : langColumns) {
            sets.append(sets.length() > 0 ? ", " : "").append(p.getAlias()).append(" = ?");
            names.append(", ").append(p.getAlias());
            values.add(p.toDbValue(o.get(p.getName())));
        }
        List<Object> updateValues = new ArrayList<>(values);
        updateValues.add(o.getPkValue());
        updateValues.add(lang);
        if (DB.update(route, "UPDATE " + table + " SET " + sets + " WHERE fid = ? AND flocaleid = ?", updateValues.toArray()) == 0) {
            values.add(0, UUID.randomUUID().toString());
            values.add(1, o.getPkValue());
            values.add(2, lang);
            DB.update(route, "INSERT INTO " + table + " (fpkid, fid, flocaleid" + names + ") VALUES ("
                    + String.join(",", Collections.nCopies(values.size(), "?")) + ")", values.toArray());
        }
    }
}
