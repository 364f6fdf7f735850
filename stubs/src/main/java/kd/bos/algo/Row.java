// Stand-in for the host platform: one row of a DataSet.
package kd.bos.algo;

public interface Row {

    Object get(String field);

    default Long getLong(String field) {
        Object v = get(field);
        return v == null ? null : ((Number) v).longValue();
    }
}
