// Stand-in for the host platform: a field of an entity definition (kd-metadata.json), with its column mapping.
package kd.bos.entity.property;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FieldProp implements IDataEntityProperty {

    private final String name;
    private final String alias;
    private final String type;
    private final LocaleString displayName;
    private final boolean multiLang;
    private final boolean pinyin;
    private final boolean fastSearch;
    private final Object defaultValue;

    public FieldProp(String name) {
        this(new JSONObject().fluentPut("name", name));
    }

    public FieldProp(JSONObject def) {
        name = def.getString("name");
        type = def.containsKey("type") ? def.getString("type") : "text";
        alias = def.containsKey("column") ? def.getString("column") : "f" + name;
        displayName = new LocaleString(def.getString("caption"));
        multiLang = def.getBooleanValue("multiLang");
        pinyin = def.getBooleanValue("pinyin");
        fastSearch = def.getBooleanValue("fastSearch");
        Object d = def.get("default");
        switch (type) {
            case "boolean":
                defaultValue = d == null ? Boolean.FALSE : d;
                break;
            case "long":
                defaultValue = d == null ? 0L : ((Number) d).longValue();
                break;
            case "int":
                defaultValue = d == null ? 0 : ((Number) d).intValue();
                break;
            case "decimal":
                defaultValue = d == null ? BigDecimal.ZERO : new BigDecimal(d.toString());
                break;
            default:
                defaultValue = d;
        }
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public String getType() {
        return type;
    }

    public boolean isMultiLang() {
        return multiLang;
    }

    public boolean isPinyin() {
        return pinyin;
    }

    public boolean isFastSearch() {
        return fastSearch;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public Object toDbValue(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if ("boolean".equals(type) && value != null) {
            return "1".equals(value) || Boolean.parseBoolean(String.valueOf(value)) ? "1" : "0";
        }
        return value instanceof Date ? new Timestamp(((Date) value).getTime()) : value;
    }

    public Object fromDb(ResultSet rs, String label) throws SQLException {
        switch (type) {
            case "boolean":
                return "1".equals(rs.getString(label));
            case "long":
                return rs.getLong(label);
            case "int":
                return rs.getInt(label);
            case "decimal":
                BigDecimal d = rs.getBigDecimal(label);
                return d == null ? BigDecimal.ZERO : d;
            case "date":
                Timestamp t = rs.getTimestamp(label);
                return t == null ? null : new Date(t.getTime());
            case "basedata":
                return rs.getObject(label);
            case "blob":
                return rs.getBytes(label);
            default:
                return rs.getString(label);
        }
    }
}
