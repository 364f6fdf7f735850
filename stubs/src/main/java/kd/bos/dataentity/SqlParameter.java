// Stand-in for the host platform: one bound SQL parameter (H2 needs only the value, not the java.sql.Types code).
package kd.bos.dataentity;

public class SqlParameter {

    private final Object value;

    public SqlParameter(String name, int dbType, Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
