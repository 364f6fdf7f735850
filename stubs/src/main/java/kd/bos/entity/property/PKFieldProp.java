// Stand-in for the host platform: the primary key property `id` (column fid), Long or String keys.
package kd.bos.entity.property;

import com.alibaba.fastjson.JSONObject;

public class PKFieldProp extends FieldProp {

    public PKFieldProp(String pkType) {
        super(new JSONObject().fluentPut("name", "id").fluentPut("type", pkType).fluentPut("column", "fid")
                .fluentPut("caption", "主键"));
    }

    @Override
    public Object getDefaultValue() {
        return null;
    }
}
