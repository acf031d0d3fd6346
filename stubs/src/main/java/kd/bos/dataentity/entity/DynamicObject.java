// Stand-in for the platform class kd.bos.dataentity.entity.DynamicObject: a data row backed by a map.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Store;

/**
 * A row of values by key. A basedata property {@code x} keeps its id under {@code x_id}; the record is
 * loaded from the store when first read.
 */
public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject() {
        this(new DynamicObjectType(null));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType(null) : type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** The key as written if held, else the record of a basedata property, else a dotted path through nested rows. */
    public Object get(String key) {
        Object v = values.get(key);
        if (v != null) {
            return v;
        }
        DynamicProperty prop = type.getProperty(key);
        if (prop instanceof BasedataProp) {
            Object id = values.get(key + "_id");
            if (id == null || Store.compare(id, 0L) == 0) {
                return null;
            }
            v = BusinessDataServiceHelper.loadSingle(id, ((BasedataProp) prop).getBaseEntityId());
            values.put(key, v);
            return v;
        }
        if (values.containsKey(key)) {
            return null;
        }
        if (key.endsWith("_id") && type.getProperty(key.substring(0, key.length() - 3)) instanceof BasedataProp) {
            Object ref = values.get(key.substring(0, key.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : null;
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            Object head = get(key.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(key.substring(dot + 1)) : null;
        }
        return null;
    }

    /** Sets a value; a basedata property takes a record or an id, its {@code x_id} an id. */
    public void set(String key, Object value) {
        DynamicProperty prop = type.getProperty(key);
        if (prop instanceof BasedataProp) {
            boolean isRecord = value == null || value instanceof DynamicObject;
            values.put(key, isRecord ? value : null);
            values.put(key + "_id", isRecord && value != null ? ((DynamicObject) value).getPkValue() : value);
            return;
        }
        if (key.endsWith("_id") && type.getProperty(key.substring(0, key.length() - 3)) instanceof BasedataProp) {
            Object ref = values.get(key.substring(0, key.length() - 3));
            if (ref instanceof DynamicObject && Store.compare(((DynamicObject) ref).getPkValue(), value) != 0) {
                values.remove(key.substring(0, key.length() - 3));
            }
        } else if (prop == null) {
            type.addProperty(new DynamicProperty(key));
        }
        values.put(key, value);
    }

    public String getString(String key) {
        Object v = get(key);
        return v == null ? null : v.toString();
    }

    public long getLong(String key) {
        return Store.toLong(get(key));
    }

    public int getInt(String key) {
        return (int) getLong(key);
    }

    public BigDecimal getBigDecimal(String key) {
        BigDecimal n = Store.toNumber(get(key));
        return n == null ? BigDecimal.ZERO : n;
    }

    public Date getDate(String key) {
        return (Date) get(key);
    }

    public boolean getBoolean(String key) {
        return Store.toBoolean(get(key));
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) get(key);
    }

    /**
     * This stub always reads the field named id, whereas the platform's DynamicObject reads the
     * primary key property of its type.
     */
    public Object getPkValue() {
        return get("id");
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null || values.containsKey(name);
    }
}
