/*
 * Keeps DynamicObject rows in three maps keyed by entity number and answers lookups by a single
 * number or by a list of numbers. addRef and addDts fill refs and dts, keyed by each row's
 * entitynumber value. getConfig and getRef read configs and refs, and their list forms go through
 * find.
 */
package kd.bos.ais.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class DtsConfigContext {

    private final Map<String, DynamicObject> configs = new HashMap<>();
    private final Map<String, DynamicObject> refs = new HashMap<>();
    private final Map<String, DynamicObject> dts = new HashMap<>();

    public DynamicObject getConfig(String entityNumber) {
        return configs.get(entityNumber);
    }

    public List<DynamicObject> getConfig(List<String> entityNumbers) {
        return find(configs, entityNumbers);
    }

    public DynamicObject getRef(String entityNumber) {
        return refs.get(entityNumber);
    }

    public List<DynamicObject> getRef(List<String> entityNumbers) {
        return find(refs, entityNumbers);
    }

    /**
     * A later row with the same entitynumber replaces the earlier one, so the last row wins.
     */
    public void addRef(DynamicObject[] rows) {
        for (DynamicObject e : rows) {
            refs.put(e.getString("entitynumber"), e);
        }
    }

    public void addDts(List<DynamicObject> rows) {
        for (DynamicObject e : rows) {
            dts.put(e.getString("entitynumber"), e);
        }
    }

    /**
     * Returns matches in the order of entityNumbers and skips numbers that have no row; e.g. [a,
     * x, a] with only a stored gives [rowA, rowA].
     */
    private static List<DynamicObject> find(Map<String, DynamicObject> rows, List<String> entityNumbers) {
        List<DynamicObject> result = new ArrayList<>();
        for (String n : entityNumbers) {
            DynamicObject e = rows.get(n);
            if (e != null) {
                result.add(e);
            }
        }
        return result;
    }
}
