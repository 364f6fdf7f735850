// Stand-in for the host platform: the monitored columns of one table for one entity.
package kd.bos.dts.impl.fulltext.mapping;

import java.util.LinkedHashMap;
import java.util.Map;

public class TableMeta {

    private final String tableName;
    private final boolean multLangTable;
    private String entityName;
    private final Map<String, FieldMeta> fields = new LinkedHashMap<>();

    public TableMeta(String tableName, boolean multLangTable) {
        this.tableName = tableName;
        this.multLangTable = multLangTable;
    }

    public String getTableName() {
        return tableName;
    }

    public boolean isMultLangTable() {
        return multLangTable;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public FieldMeta getField(String fieldName) {
        return fields.get(fieldName);
    }

    public FieldMeta[] getFields() {
        return fields.values().toArray(new FieldMeta[0]);
    }

    public void addField(FieldMeta field) {
        fields.put(field.getFiledName(), field);
    }
}
