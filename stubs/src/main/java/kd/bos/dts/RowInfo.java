// Stand-in for the host platform: one changed row of a monitored table, handed to a sync mapper.
package kd.bos.dts;

import java.util.HashMap;
import java.util.Map;

public class RowInfo {

    private String entityNumber;
    private String database;
    private String key;
    private String table;
    private String type;
    private long timestamp;
    private final Map<String, Object> data = new HashMap<>();

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
