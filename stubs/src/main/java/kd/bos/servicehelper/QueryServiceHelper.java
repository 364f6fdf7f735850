// Stand-in for the host platform: read-only queries over entities (rows and data sets).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.MemoryDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return ORM.create().query(entity, fields, filters);
    }

    public static DynamicObjectCollection query(String algoKey, String entity, String fields, QFilter[] filters,
            String orderBy, int top) {
        return ORM.create().query(entity, fields, filters, orderBy, top);
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        return ORM.create().queryOne(entity, fields, filters);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        List<String> columns = new ArrayList<>();
        for (String f : fields.split(",")) {
            if (!f.trim().isEmpty()) {
                columns.add(f.trim());
            }
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject o : ORM.create().query(entity, fields, filters, orderBy, 0)) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (String c : columns) {
                row.put(c, o.get(c));
            }
            rows.add(row);
        }
        return new MemoryDataSet(columns, rows);
    }
}
