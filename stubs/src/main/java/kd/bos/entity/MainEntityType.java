// Stand-in for the host platform: an entity built from its definition in kd-metadata.json.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.PKFieldProp;

public class MainEntityType extends DynamicObjectType {

    private final LocaleString displayName;
    private final String alias;
    private final String dbRouteKey;
    private final String bizAppNumber;
    private final String modelType;
    private final String listFormId;

    public MainEntityType(JSONObject def) {
        super(def.getString("number"));
        displayName = new LocaleString(def.getString("name"));
        alias = def.getString("table");
        dbRouteKey = def.containsKey("route") ? def.getString("route") : "sys";
        bizAppNumber = def.getString("app");
        modelType = def.containsKey("modelType") ? def.getString("modelType") : "bill";
        listFormId = def.containsKey("listForm") ? def.getString("listForm") : "bos_list";
        getProperties().add(new PKFieldProp(def.containsKey("pkType") ? def.getString("pkType") : "long"));
        for (Object f : def.getJSONArray("fields")) {
            JSONObject field = (JSONObject) f;
            getProperties().add("basedata".equals(field.getString("type")) ? new BasedataProp(field) : new FieldProp(field));
        }
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public String getAlias() {
        return alias;
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public String getBizAppNumber() {
        return bizAppNumber;
    }

    public String getModelType() {
        return modelType;
    }

    public String getListFormId() {
        return listFormId;
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            fields.put(p.getName(), p);
        }
        return fields;
    }

    public FieldProp getField(String name) {
        IDataEntityProperty p = getProperties().get(name);
        if (p == null) {
            throw new IllegalArgumentException("entity " + getName() + " has no field " + name);
        }
        return (FieldProp) p;
    }

    public boolean hasMultiLangField() {
        return getProperties().stream().anyMatch(p -> ((FieldProp) p).isMultiLang());
    }
}
