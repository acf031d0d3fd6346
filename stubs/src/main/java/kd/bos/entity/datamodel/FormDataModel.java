// Stand-in for the platform's form data model (an IDataModel): fields and entries typed from the page metadata.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Field types: text, combo, decimal, integer, date, boolean, basedata (the loaded record, {@code <field>_id} its id,
 * 0 when empty) and mulbasedata (rows {@code fbasedataid}, {@code fbasedataid_id}). Values set are converted to the type.
 */
public class FormDataModel implements IDataModel {

    private final Map<String, Map<String, Object>> specs = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> entrySpecs = new HashMap<>();
    private final Map<String, String> entryOf = new HashMap<>();
    private final Map<String, DynamicObjectCollection> entries = new LinkedHashMap<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Map<String, DynamicObjectType> mulTypes = new HashMap<>();
    private final List<AbstractFormPlugin> plugins;
    private final DynamicObject head;
    private boolean init;
    private boolean dataChanged;

    /** Fields: name to {type, entity, default}; entries: entry key to its fields. */
    @SuppressWarnings("unchecked")
    public FormDataModel(String formId, Map<String, Object> fields, Map<String, Object> entryFields,
                         List<AbstractFormPlugin> plugins) {
        this.plugins = plugins;
        DynamicObjectType headType = new DynamicObjectType(formId);
        fields.forEach((name, spec) -> {
            specs.put(name, (Map<String, Object>) spec);
            addProperty(headType, name, (Map<String, Object>) spec);
        });
        head = new DynamicObject(headType);
        for (String name : fields.keySet()) {
            setInitial(head, name, specs.get(name));
        }
        entryFields.forEach((entryKey, entryFieldMap) -> {
            DynamicObjectType entryType = new DynamicObjectType(entryKey);
            ((Map<String, Object>) entryFieldMap).forEach((name, spec) -> {
                entrySpecs.put(name, (Map<String, Object>) spec);
                addProperty(entryType, name, (Map<String, Object>) spec);
                entryOf.put(name, entryKey);
            });
            entries.put(entryKey, new DynamicObjectCollection(entryType, head));
        });
    }

    private void addProperty(DynamicObjectType type, String name, Map<String, Object> spec) {
        String entity = (String) spec.get("entity");
        if ("basedata".equals(spec.get("type"))) {
            BasedataProp prop = new BasedataProp(name, entity);
            type.addProperty(prop);
            type.addProperty(prop.getRefIdProp());
        } else {
            type.addProperty(new DynamicProperty(name));
        }
        if ("mulbasedata".equals(spec.get("type"))) {
            DynamicObjectType rowType = new DynamicObjectType(name);
            BasedataProp ref = new BasedataProp("fbasedataid", entity);
            rowType.addProperty(ref);
            rowType.addProperty(ref.getRefIdProp());
            mulTypes.put(name, rowType);
        }
    }

    private void setInitial(DynamicObject obj, String name, Map<String, Object> spec) {
        Object def = spec.get("default");
        if (def != null || "mulbasedata".equals(spec.get("type"))) {
            store(obj, name, spec, def);
        }
    }

    /** The entity a basedata or mulbasedata field refers to. */
    public String getBaseEntityId(String key) {
        Map<String, Object> spec = specOf(key);
        return spec == null ? null : (String) spec.get("entity");
    }

    /** The field names of the head, in metadata order. */
    public Collection<String> getFieldKeys() {
        return specs.keySet();
    }

    /** The entry keys, in metadata order. */
    public Collection<String> getEntryKeys() {
        return entries.keySet();
    }

    /** The entry of an entry field; null for a head field (a key names one field of the form). */
    private String entryOf(String key) {
        return specs.containsKey(key) || head.getDynamicObjectType().getProperty(key) != null ? null : entryOf.get(key);
    }

    private Map<String, Object> specOf(String key) {
        return entryOf(key) == null ? specs.get(key) : entrySpecs.get(key);
    }

    @Override
    public Object getValue(String key) {
        String entryKey = entryOf(key);
        return entryKey == null ? head.get(key) : getValue(key, getEntryCurrentRowIndex(entryKey));
    }

    @Override
    public Object getValue(String key, int row) {
        String entryKey = entryOf(key);
        return entryKey == null ? head.get(key) : entries.get(entryKey).get(row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entryKey = entryOf(key);
        setValue(key, value, entryKey == null ? -1 : getEntryCurrentRowIndex(entryKey));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        IDataEntityProperty prop = getProperty(key);
        Map<String, Object> spec = specOf(key);
        if (prop == null || spec == null) {
            return;
        }
        String entryKey = entryOf(key);
        DynamicObject obj = entryKey == null ? head : entries.get(entryKey).get(row);
        Object old = obj.get(key);
        store(obj, key, spec, value);
        if (!init) {
            PropertyChangedArgs args = new PropertyChangedArgs(prop, new ChangeData[]{new ChangeData(old, obj.get(key))});
            for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
                plugin.propertyChanged(args);
            }
        }
    }

    private void store(DynamicObject obj, String key, Map<String, Object> spec, Object value) {
        String type = (String) spec.get("type");
        String entity = (String) spec.get("entity");
        if ("basedata".equals(type)) {
            DynamicObject record = value instanceof DynamicObject ? (DynamicObject) value : load(toId(value), entity);
            obj.set(key, record);
            Long id = record == null ? null : toId(record.getPkValue());
            obj.set(key + "_id", id == null ? 0L : id);
        } else if ("mulbasedata".equals(type)) {
            DynamicObjectCollection rows = new DynamicObjectCollection(mulTypes.get(key), obj);
            for (Object item : items(value)) {
                Long id = toId(item);
                DynamicObject record = item instanceof DynamicObject ? (DynamicObject) item : load(id, entity);
                if (record != null) {
                    DynamicObject row = rows.addNew();
                    row.set("fbasedataid", record);
                    row.set("fbasedataid_id", toId(record.getPkValue()));
                }
            }
            obj.set(key, rows);
        } else {
            obj.set(key, convert(type, value));
        }
    }

    private static DynamicObject load(Long id, String entity) {
        return id == null || id == 0L ? null : BusinessDataServiceHelper.loadSingle(id, entity);
    }

    private static List<?> items(Object value) {
        if (value == null) {
            return Collections.emptyList();
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value instanceof String) {
            List<String> ids = new ArrayList<>();
            for (String s : ((String) value).split(",")) {
                if (!s.trim().isEmpty()) {
                    ids.add(s.trim());
                }
            }
            return ids;
        }
        return Collections.singletonList(value);
    }

    private static Long toId(Object value) {
        if (value instanceof DynamicObject) {
            return toId(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String && !((String) value).trim().isEmpty()) {
            return Long.valueOf(((String) value).trim());
        }
        return null;
    }

    private static Object convert(String type, Object value) {
        if (value == null || type == null) {
            return value;
        }
        String text = value instanceof String ? ((String) value).trim() : null;
        switch (type) {
            case "text":
            case "combo":
                return String.valueOf(value);
            case "decimal":
                if (value instanceof BigDecimal) {
                    return value;
                }
                return text != null && text.isEmpty() ? null : new BigDecimal(String.valueOf(value));
            case "integer":
                if (value instanceof Number) {
                    return ((Number) value).intValue();
                }
                return text.isEmpty() ? null : Integer.valueOf(text);
            case "boolean":
                return value instanceof Boolean ? value : Boolean.valueOf("1".equals(text) || "true".equalsIgnoreCase(text));
            case "date":
                return value instanceof Date || text == null || text.isEmpty() ? value : parseDate(text);
            default:
                return value;
        }
    }

    private static Date parseDate(String text) {
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        String entryKey = entryOf(key);
        DynamicObjectType type = entryKey == null ? head.getDynamicObjectType() : entries.get(entryKey).getDynamicObjectType();
        return type.getProperty(key);
    }

    @Override
    public void beginInit() {
        init = true;
    }

    @Override
    public void endInit() {
        init = false;
    }

    @Override
    public void setDataChanged(boolean changed) {
        // The flag is only stored here, and nothing in this stub reads it back, whereas the
        // platform uses this call to mark whether the page's data counts as modified.
        dataChanged = changed;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return entries.get(entryKey);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return batchCreateNewEntryRow(entryKey, 1)[0];
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        return appendEntryRow(entryKey, entries.get(entryKey).size(), count);
    }

    @Override
    public int[] appendEntryRow(String entryKey, int row, int count) {
        DynamicObjectCollection rows = entries.get(entryKey);
        int at = Math.min(row, rows.size());
        int[] indexes = new int[count];
        for (int i = 0; i < count; i++) {
            DynamicObject obj = new DynamicObject(rows.getDynamicObjectType());
            for (IDataEntityProperty prop : rows.getDynamicObjectType().getProperties()) {
                if (entryKey.equals(entryOf.get(prop.getName()))) {
                    setInitial(obj, prop.getName(), entrySpecs.get(prop.getName()));
                }
            }
            rows.add(at + i, obj);
            indexes[i] = at + i;
        }
        return indexes;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        entries.get(entryKey).clear();
        currentRows.remove(entryKey);
    }

    @Override
    public void clearNoDataRow() {
        for (DynamicObjectCollection rows : entries.values()) {
            rows.removeIf(row -> {
                for (IDataEntityProperty prop : rows.getDynamicObjectType().getProperties()) {
                    Object value = row.get(prop.getName());
                    if (value != null && !Long.valueOf(0L).equals(value)
                            && !(value instanceof Collection && ((Collection<?>) value).isEmpty())) {
                        return false;
                    }
                }
                return true;
            });
        }
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }
}
