// Stand-in for the host platform: the data model of an open form (an entity row, or a plain field map).
package kd.bos.host;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FormModel implements IDataModel {

    private final Map<String, Object> values = Collections.synchronizedMap(new LinkedHashMap<>());
    private final FormView view;
    private final MainEntityType type;
    private AbstractFormPlugin plugin;
    private int init;

    FormModel(FormView view, String formId, Object pk) {
        this.view = view;
        this.type = entityType(formId);
        if (type == null) {
            return;
        }
        DynamicObject row = pk == null ? BusinessDataServiceHelper.newDynamicObject(formId)
                : BusinessDataServiceHelper.loadSingle(pk, formId);
        if (row == null) {
            throw new IllegalArgumentException("no " + formId + " row with id " + pk);
        }
        for (IDataEntityProperty p : type.getProperties()) {
            values.put(p.getName(), row.get(p.getName()));
        }
        if (pk == null) {
            values.put("id", null);
        }
    }

    private static MainEntityType entityType(String formId) {
        try {
            return EntityMetadataCache.getDataEntityType(formId);
        } catch (RuntimeException e) {
            return null;
        }
    }

    void setPlugin(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    boolean hasField(String name) {
        return type != null && type.getAllFields().containsKey(name);
    }

    String refEntity(String name) {
        return ((BasedataProp) type.getAllFields().get(name)).getBaseEntityId();
    }

    IDataEntityProperty property(String name) {
        return hasField(name) ? type.getAllFields().get(name) : new FieldProp(name);
    }

    void set(String name, Object value, boolean fire) {
        if (value != null && !(value instanceof DynamicObject) && property(name) instanceof BasedataProp) {
            value = BusinessDataServiceHelper.loadSingle(value, refEntity(name));
        }
        values.put(name, value);
        if (fire) {
            plugin.propertyChanged(new PropertyChangedArgs(property(name)));
        }
    }

    @Override
    public Object getValue(String name) {
        return values.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        view.record("value", "field", name, "value", value);
        set(name, value, init == 0);
    }

    @Override
    public void beginInit() {
        init++;
    }

    @Override
    public void endInit() {
        init--;
    }

    /**
     * Writes the header row straight through SaveServiceHelper; unlike the platform's save
     * operation, no validators or operation plug-ins run.
     */
    void save() {
        if (type == null) {
            return;
        }
        String entity = type.getName();
        Object id = values.get("id");
        boolean insert = id == null || Long.valueOf(0L).equals(id);
        if (hasField("modifytime")) {
            values.put("modifytime", new Date());
        }
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (IDataEntityProperty p : type.getProperties()) {
            Object v = values.get(p.getName());
            row.set(p.getName(), v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        }
        if (!insert) {
            SaveServiceHelper.update(row);
            return;
        }
        if (hasField("creater") && values.get("creater") == null) {
            Object userId = RequestContext.get().getCurrUserId();
            row.set("creater", userId);
            values.put("creater", BusinessDataServiceHelper.loadSingle(userId, "bos_user"));
        }
        SaveServiceHelper.save(new DynamicObject[] {row});
        values.put("id", row.getPkValue());
    }
}
