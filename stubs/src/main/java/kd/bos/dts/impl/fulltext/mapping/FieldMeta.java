// Stand-in for the host platform: one monitored column of a sync table.
package kd.bos.dts.impl.fulltext.mapping;

import java.util.ArrayList;
import java.util.List;

public class FieldMeta {

    private String propertyName;
    private String filedName;
    private String datatype;
    private boolean py;
    private final List<String> langs = new ArrayList<>();

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public String getFiledName() {
        return filedName;
    }

    public void setFiledName(String filedName) {
        this.filedName = filedName;
    }

    public String getDatatype() {
        return datatype;
    }

    public void setDatatype(String datatype) {
        this.datatype = datatype;
    }

    public boolean isPy() {
        return py;
    }

    public void setPy(boolean py) {
        this.py = py;
    }

    public String[] getLangStr() {
        return langs.toArray(new String[0]);
    }

    public void addLangStr(String lang) {
        langs.add(lang);
    }
}
