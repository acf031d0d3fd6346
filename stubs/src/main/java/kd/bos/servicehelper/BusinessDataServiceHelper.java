// Stand-in for the platform class kd.bos.servicehelper.BusinessDataServiceHelper: records of the stand-in store.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

/**
 * Whole records with references as nested records (loaded when read) and entries as collections;
 * {@code masterid} is the id where the data has none. Select properties are not needed: records come whole.
 */
public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    /** The record, or null when there is none. */
    public static DynamicObject loadSingle(Object pk, String entity) {
        Map<String, Object> record = Store.find(entity, pk);
        return record == null ? null : toObject(entity, entity, record);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectProperties) {
        return loadSingle(pk, entity);
    }

    /** The records found, by id, in the order of the ids given. */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject o = loadSingle(pk, entity);
            if (o != null) {
                result.put(o.getPkValue(), o);
            }
        }
        return result;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject o : load(entity, selectProperties, filters)) {
            result.put(o.getPkValue(), o);
        }
        return result;
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        List<Map<String, Object>> records = Store.filter(entity, filters);
        DynamicObject[] result = new DynamicObject[records.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = toObject(entity, entity, records.get(i));
        }
        return result;
    }

    /** A new record of the entity, without id. */
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(type(entity, entity));
    }

    private static DynamicObjectType type(String entity, String name) {
        DynamicObjectType type = new DynamicObjectType(name);
        for (Map.Entry<String, Object> ref : Store.refs(entity).entrySet()) {
            type.addProperty(new BasedataProp(ref.getKey(), ref.getValue().toString()));
        }
        return type;
    }

    @SuppressWarnings("unchecked")
    private static DynamicObject toObject(String entity, String name, Map<String, Object> record) {
        DynamicObject o = new DynamicObject(type(entity, name));
        for (Map.Entry<String, Object> e : record.entrySet()) {
            if (e.getValue() instanceof List) {
                DynamicObjectCollection rows = new DynamicObjectCollection(type(entity, e.getKey()), o);
                for (Map<String, Object> row : (List<Map<String, Object>>) e.getValue()) {
                    rows.add(toObject(entity, e.getKey(), row));
                }
                o.set(e.getKey(), rows);
            } else {
                o.set(e.getKey(), e.getValue());
            }
        }
        if (name.equals(entity) && !record.containsKey("masterid")) {
            o.set("masterid", record.get("id"));
        }
        return o;
    }
}
