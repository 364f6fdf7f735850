/*
 * Mutable pair of tableName and keyvalue strings, both null until their setters run, with no check
 * on their content.
 */
package kd.bos.ais.model.dataone;

public class DataOneMessageVO {

    private String tableName;
    private String keyvalue;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getKeyvalue() {
        return keyvalue;
    }

    public void setKeyvalue(String keyvalue) {
        this.keyvalue = keyvalue;
    }
}
