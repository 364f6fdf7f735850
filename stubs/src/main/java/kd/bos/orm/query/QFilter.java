// Stand-in for the host platform: a query condition on an entity property, turned into SQL over its table.
package kd.bos.orm.query;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.ORM;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public String toSql(MainEntityType type, List<Object> params) {
        FieldProp p = type.getField(property);
        String column = ORM.column(p);
        String sql;
        if ("in".equals(cp) || "not in".equals(cp)) {
            Collection<?> values = value instanceof Collection ? (Collection<?>) value
                    : value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
            if (values.isEmpty()) {
                sql = "in".equals(cp) ? "1=0" : "1=1";
            } else {
                for (Object v : values) {
                    params.add(p.toDbValue(v));
                }
                sql = column + " " + cp.toUpperCase() + " (" + String.join(",", Collections.nCopies(values.size(), "?")) + ")";
            }
        } else if (Arrays.asList("=", "!=", "<>", ">", ">=", "<", "<=", "like").contains(cp)) {
            params.add(p.toDbValue(value));
            sql = column + " " + cp.toUpperCase() + " ?";
        } else {
            // Only comparison operators, like, in and not in are handled here, and any other
            // operator throws, whereas the platform's QFilter also accepts operators such as is
            // null and is not null.
            throw new IllegalArgumentException("unsupported QFilter operator " + cp);
        }
        return "(" + sql + ")";
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value;
    }
}
