/*
 * Reads an entity's field metadata from the platform metadata cache and derives three views from
 * it. These are the base entities referenced by fast-search basedata fields, the fields a user may
 * configure for search with their localized captions, and the names of the fast-search fields. All
 * three go through getFields, which lists the entity's top-level properties in their declared
 * order.
 */
package kd.bos.ais.core.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.ais.model.FieldMeta;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.PKFieldProp;

public class EntityMetaManager {

    /**
     * Field types that cannot be configured, compared against FieldProp.getType.
     */
    private static final List<String> NOT_CONFIGABLE_TYPES = Arrays.asList("entry", "picture", "clob", "blob");

    private static class Holder {
        private static final EntityMetaManager INSTANCE = new EntityMetaManager();
    }

    public static EntityMetaManager get() {
        return Holder.INSTANCE;
    }

    public Set<String> getSchemeFilterRefEntityId(String entityNumber) {
        Set<String> refs = new LinkedHashSet<>();
        for (FieldProp p : getFields(entityNumber)) {
            // Duplicate base entities are dropped while first-seen order is kept, so two fields
            // that point at the same base entity add it only once.
            if (p.isFastSearch() && p instanceof BasedataProp) {
                refs.add(((BasedataProp) p).getBaseEntityId());
            }
        }
        return refs;
    }

    public Map<String, String> getEntitySearchConfigableField(String entityNumber) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (FieldProp p : getFields(entityNumber)) {
            // The primary key field is never offered.
            if (!(p instanceof PKFieldProp) && !NOT_CONFIGABLE_TYPES.contains(p.getType())) {
                // Captions are in the current locale, and keys keep declaration order.
                fields.put(p.getName(), p.getDisplayName().getLocaleValue());
            }
        }
        return fields;
    }

    public List<FieldMeta> getFastSearchFieldMeta(String entityNumber) {
        List<FieldMeta> fields = new ArrayList<>();
        for (FieldProp p : getFields(entityNumber)) {
            if (p.isFastSearch()) {
                fields.add(new FieldMeta(p.getName()));
            }
        }
        return fields;
    }

    // Metadata is read from the platform's metadata cache each time; nothing is held here to evict.
    public void removeBillFormMeta(String entityNumber) {
    }

    /**
     * Also a no-op, for the same reason.
     */
    public void removeBillFormMetaWithOP(String entityNumber) {
    }

    private List<FieldProp> getFields(String entityNumber) {
        List<FieldProp> fields = new ArrayList<>();
        for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType(entityNumber).getProperties()) {
            // Precondition: every top-level property must be a FieldProp, otherwise this cast
            // throws ClassCastException.
            fields.add((FieldProp) p);
        }
        return fields;
    }
}
