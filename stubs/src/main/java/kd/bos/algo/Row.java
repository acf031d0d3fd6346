// Stand-in for the platform interface kd.bos.algo.Row: one row of a DataSet.
package kd.bos.algo;

import java.util.Map;

import kd.bos.stub.Store;

/**
 * A row of a DataSet, by field name.
 */
public class Row {

    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    /** The value as a Long, null when empty. */
    public Long getLong(String field) {
        Object v = values.get(field);
        return v == null ? null : Store.toLong(v);
    }
}
