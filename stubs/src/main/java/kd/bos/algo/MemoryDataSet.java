// Stand-in for the host platform: a DataSet over materialised rows (filters: a!=b, a=b, x is [not] null, and).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class MemoryDataSet implements DataSet {

    private static final Pattern NULL_TEST = Pattern.compile("(\\w+)\\s+is\\s+(not\\s+)?null", Pattern.CASE_INSENSITIVE);
    private static final Pattern COMPARE = Pattern.compile("(\\w+)\\s*(!=|<>|=)\\s*(\\w+)");

    private final List<String> columns;
    private final List<Map<String, Object>> rows;
    private int cursor;

    public MemoryDataSet(List<String> columns, List<Map<String, Object>> rows) {
        this.columns = columns;
        this.rows = rows;
    }

    public boolean hasNext() {
        return cursor < rows.size();
    }

    public Row next() {
        Map<String, Object> row = rows.get(cursor++);
        return field -> {
            if (!row.containsKey(field)) {
                throw new IllegalArgumentException("no field " + field + " in " + columns);
            }
            return row.get(field);
        };
    }

    /**
     * This stub only understands null tests and column-to-column comparisons (=, != or <>) joined
     * by and. A literal on either side fails in column(), and any other form throws, whereas the
     * platform's DataSet filter accepts general expressions with literals.
     */
    public DataSet filter(String expression) {
        Predicate<Map<String, Object>> test = r -> true;
        for (String part : expression.trim().split("(?i)\\s+and\\s+")) {
            Matcher m = NULL_TEST.matcher(part.trim());
            Matcher c = COMPARE.matcher(part.trim());
            if (m.matches()) {
                String field = column(m.group(1));
                boolean not = m.group(2) != null;
                test = test.and(r -> (r.get(field) == null) != not);
            } else if (c.matches()) {
                String a = column(c.group(1));
                String b = column(c.group(3));
                boolean equal = "=".equals(c.group(2));
                test = test.and(r -> r.get(a) != null && r.get(b) != null && same(r.get(a), r.get(b)) == equal);
            } else {
                throw new IllegalArgumentException("unsupported filter expression: " + expression);
            }
        }
        return new MemoryDataSet(columns, rows.stream().filter(test).collect(Collectors.toList()));
    }

    public DataSet union(DataSet other) {
        MemoryDataSet o = (MemoryDataSet) other;
        List<Map<String, Object>> all = new ArrayList<>(rows);
        for (Map<String, Object> r : o.rows) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 0; i < columns.size(); i++) {
                row.put(columns.get(i), r.get(o.columns.get(i)));
            }
            all.add(row);
        }
        return new MemoryDataSet(columns, all);
    }

    public JoinDataSet join(DataSet other, JoinType type) {
        return new Join(this, (MemoryDataSet) other, type == JoinType.LEFT);
    }

    public JoinDataSet leftJoin(DataSet other) {
        return join(other, JoinType.LEFT);
    }

    public void close() {
    }

    private String column(String name) {
        if (!columns.contains(name)) {
            throw new IllegalArgumentException("no field " + name + " in " + columns);
        }
        return name;
    }

    private static boolean same(Object a, Object b) {
        return String.valueOf(a).equals(String.valueOf(b));
    }

    private static final class Join implements JoinDataSet {

        private final MemoryDataSet left;
        private final MemoryDataSet right;
        private final boolean leftOuter;
        private final List<String[]> selects = new ArrayList<>();
        private String leftKey;
        private String rightKey;

        Join(MemoryDataSet left, MemoryDataSet right, boolean leftOuter) {
            this.left = left;
            this.right = right;
            this.leftOuter = leftOuter;
        }

        public JoinDataSet on(String leftField, String rightField) {
            leftKey = left.column(leftField);
            rightKey = right.column(rightField);
            return this;
        }

        public JoinDataSet select(String[] fields) {
            for (String f : fields) {
                String[] s = split(f);
                add(left.columns.contains(s[0]) ? "L" : "R", s);
            }
            return this;
        }

        public JoinDataSet select(String[] leftFields, String[] rightFields) {
            for (String f : leftFields) {
                add("L", split(f));
            }
            for (String f : rightFields) {
                add("R", split(f));
            }
            return this;
        }

        public DataSet finish() {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> l : left.rows) {
                List<Map<String, Object>> matches = right.rows.stream()
                        .filter(r -> l.get(leftKey) != null && r.get(rightKey) != null && same(l.get(leftKey), r.get(rightKey)))
                        .collect(Collectors.toList());
                if (matches.isEmpty() && leftOuter) {
                    matches.add(null);
                }
                for (Map<String, Object> r : matches) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (String[] s : selects) {
                        Map<String, Object> side = "L".equals(s[0]) ? l : r;
                        row.put(s[2], side == null ? null : side.get(s[1]));
                    }
                    out.add(row);
                }
            }
            return new MemoryDataSet(selects.stream().map(s -> s[2]).collect(Collectors.toList()), out);
        }

        private void add(String side, String[] nameAndAlias) {
            ("L".equals(side) ? left : right).column(nameAndAlias[0]);
            selects.add(new String[]{side, nameAndAlias[0], nameAndAlias[1]});
        }

        private static String[] split(String field) {
            String[] s = field.trim().split("(?i)\\s+as\\s+");
            return new String[]{s[0], s.length > 1 ? s[1] : s[0]};
        }
    }
}
