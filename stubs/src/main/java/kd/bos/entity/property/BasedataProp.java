// Stand-in for the host platform: a field referring to a row of another (base data) entity; it stores that row's key.
package kd.bos.entity.property;

import com.alibaba.fastjson.JSONObject;

public class BasedataProp extends FieldProp {

    private final String baseEntityId;

    public BasedataProp(JSONObject def) {
        super(def);
        baseEntityId = def.getString("ref");
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
