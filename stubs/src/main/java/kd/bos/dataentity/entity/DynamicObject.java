// Stand-in for the host platform: one data row of an entity; keeps the properties that were loaded or set.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONAware;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.FieldProp;

public class DynamicObject implements JSONAware {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        set("id", pk);
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public boolean isLoaded(String property) {
        return values.containsKey(property);
    }

    public Object get(String property) {
        if (values.containsKey(property)) {
            return values.get(property);
        }
        IDataEntityProperty p = type.getProperties().get(property);
        return p instanceof FieldProp ? ((FieldProp) p).getDefaultValue() : null;
    }

    public void set(String property, Object value) {
        values.put(property, value);
    }

    public Object getPkValue() {
        return get("id");
    }

    public String getString(String property) {
        Object v = get(property);
        return v == null ? null : String.valueOf(v);
    }

    public boolean getBoolean(String property) {
        Object v = get(property);
        return v instanceof Boolean ? (Boolean) v : "1".equals(v) || "true".equals(v);
    }

    public long getLong(String property) {
        Object v = get(property);
        if (v == null) {
            return 0L;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString());
    }

    public DynamicObject getDynamicObject(String property) {
        return (DynamicObject) get(property);
    }

    @Override
    public String toJSONString() {
        return JSON.toJSONString(values, SerializerFeature.DisableCircularReferenceDetect);
    }

    @Override
    public String toString() {
        return type.getName() + toJSONString();
    }
}
