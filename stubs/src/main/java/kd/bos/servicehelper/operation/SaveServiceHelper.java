// Stand-in for the platform class kd.bos.servicehelper.operation.SaveServiceHelper: saves into the stand-in store.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.stub.Store;

/**
 * Saves records under their type's entity; a new record gets the next id.
 */
public final class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    /** Returns the saved objects, their ids set. */
    public static Object[] save(DynamicObject[] objs) {
        for (DynamicObject o : objs) {
            o.set("id", Store.save(o.getDynamicObjectType().getName(), toRecord(o)));
        }
        return objs;
    }

    /** The record as the store keeps it: references as ids, entries as lists. */
    private static Map<String, Object> toRecord(DynamicObject o) {
        Map<String, Object> record = new LinkedHashMap<>();
        for (IDataEntityProperty p : o.getDynamicObjectType().getProperties()) {
            String name = p.getName();
            Object v = o.get(p instanceof BasedataProp ? name + "_id" : name);
            if (v instanceof DynamicObjectCollection) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(toRecord(row));
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            }
            record.put(name, v);
        }
        return record;
    }
}
