// Stand-in for the platform interface kd.bos.algo.DataSet: rows of a query, grouped and joined in memory.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.stub.Store;

/**
 * Rows by field name, in order.
 */
public class DataSet implements Iterable<Row>, AutoCloseable {

    private final List<Map<String, Object>> rows;

    public DataSet(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    /** The rows as maps of field to value. */
    public List<Map<String, Object>> rows() {
        return rows;
    }

    @Override
    public Iterator<Row> iterator() {
        Iterator<Map<String, Object>> it = rows.iterator();
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Row next() {
                return new Row(it.next());
            }
        };
    }

    @Override
    public void close() {
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    public JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(this, right, type);
    }

    /** A group-by under construction: group fields, then sums. */
    public static class GroupbyDataSet {

        private final DataSet source;
        private final String[] fields;
        private final List<String> sums = new ArrayList<>();

        GroupbyDataSet(DataSet source, String[] fields) {
            this.source = source;
            this.fields = fields;
        }

        public GroupbyDataSet sum(String field) {
            sums.add(field);
            return this;
        }

        /** A row per distinct group, in order of first appearance: the group fields and each sum. */
        public DataSet finish() {
            Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
            for (Map<String, Object> row : source.rows) {
                List<Object> key = new ArrayList<>();
                for (String f : fields) {
                    Object v = row.get(f);
                    key.add(v instanceof Number ? Store.toNumber(v).stripTrailingZeros() : v);
                }
                Map<String, Object> group = groups.get(key);
                if (group == null) {
                    group = new LinkedHashMap<>();
                    for (String f : fields) {
                        group.put(f, row.get(f));
                    }
                    for (String s : sums) {
                        group.put(s, BigDecimal.ZERO);
                    }
                    groups.put(key, group);
                }
                for (String s : sums) {
                    BigDecimal v = Store.toNumber(row.get(s));
                    if (v != null) {
                        group.put(s, ((BigDecimal) group.get(s)).add(v));
                    }
                }
            }
            return new DataSet(new ArrayList<>(groups.values()));
        }
    }

    /** A join under construction: the key fields, then the selected fields. */
    public static class JoinDataSet {

        private final DataSet left;
        private final DataSet right;
        private final JoinType type;
        private String leftKey;
        private String rightKey;
        private String[] fields;

        JoinDataSet(DataSet left, DataSet right, JoinType type) {
            this.left = left;
            this.right = right;
            this.type = type;
        }

        public JoinDataSet on(String leftField, String rightField) {
            this.leftKey = leftField;
            this.rightKey = rightField;
            return this;
        }

        /** Fields of either side; a field of both sides is taken from the left. */
        public JoinDataSet select(String[] fields) {
            this.fields = fields;
            return this;
        }

        public DataSet finish() {
            List<Map<String, Object>> result = new ArrayList<>();
            for (Map<String, Object> l : left.rows) {
                boolean matched = false;
                for (Map<String, Object> r : right.rows) {
                    if (l.get(leftKey) != null && Store.compare(l.get(leftKey), r.get(rightKey)) == 0) {
                        result.add(pick(l, r));
                        matched = true;
                    }
                }
                if (!matched && type == JoinType.LEFT) {
                    result.add(pick(l, new LinkedHashMap<>()));
                }
            }
            return new DataSet(result);
        }

        private Map<String, Object> pick(Map<String, Object> l, Map<String, Object> r) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (String f : fields) {
                row.put(f, l.containsKey(f) ? l.get(f) : r.get(f));
            }
            return row;
        }
    }
}
