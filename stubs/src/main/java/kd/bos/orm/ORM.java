// Stand-in for the platform class kd.bos.orm.ORM: turns data sets into rows.
package kd.bos.orm;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Data set to rows.
 */
public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /** A free row per data set row, keyed by field. */
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (Map<String, Object> values : ds.rows()) {
            DynamicObject row = rows.addNew();
            for (Map.Entry<String, Object> e : values.entrySet()) {
                row.set(e.getKey(), e.getValue());
            }
        }
        return rows;
    }
}
