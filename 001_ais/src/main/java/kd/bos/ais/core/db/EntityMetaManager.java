package kd.bos.ais.core.db;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.ais.model.FieldMeta;

public class EntityMetaManager {
    public static EntityMetaManager get() { throw new UnsupportedOperationException("todo"); }
    public Set<String> getSchemeFilterRefEntityId(String entityNumber) { throw new UnsupportedOperationException("todo"); }
    public Map<String, String> getEntitySearchConfigableField(String entityNumber) { throw new UnsupportedOperationException("todo"); }
    public List<FieldMeta> getFastSearchFieldMeta(String entityNumber) { throw new UnsupportedOperationException("todo"); }
    public void removeBillFormMeta(String entityNumber) { throw new UnsupportedOperationException("todo"); }
    public void removeBillFormMetaWithOP(String entityNumber) { throw new UnsupportedOperationException("todo"); }
}
