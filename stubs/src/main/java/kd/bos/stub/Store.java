// Stand-in store behind the platform's query services: the records of the data file.
package kd.bos.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * The data file: {@code context}, {@code params}, {@code perms}, {@code refs} (per entity: property,
 * entry fields included, to the entity it points at) and {@code data} (per entity: records with {@code id}).
 * Queries run here: paths through references and entry lists, select strings, filters, order and top.
 */
public final class Store {

    private static final Pattern RELATIVE = Pattern.compile("(today|month)([+-]\\d+)?( \\d{2}:\\d{2}:\\d{2})?");
    private static final Pattern ABSOLUTE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?");
    private static final Pattern CASE = Pattern.compile(
            "(?i)case\\s+when\\s+(\\S+)\\s+is\\s+null\\s+then\\s+(\\S+)\\s+else\\s+(\\S+)\\s+end(?:\\s+as)?\\s+(\\S+)");
    private static final Pattern ITEM = Pattern.compile("(?i)(\\S+)(?:\\s+as)?\\s+(\\S+)");

    private static Map<String, Object> context = new HashMap<>();
    private static Map<String, Object> params = new HashMap<>();
    private static Map<String, Object> perms = new HashMap<>();
    private static Map<String, Object> refs = new HashMap<>();
    private static Map<String, List<Map<String, Object>>> data = new HashMap<>();
    private static final Map<String, String> USER_PARAMS = new HashMap<>();
    private static final List<Object> LOGS = new ArrayList<>();

    private Store() {
    }

    /** Loads a data file from a path, else from a classpath resource. */
    public static void load(String pathOrResource) {
        try {
            Path path = Paths.get(pathOrResource);
            if (Files.exists(path)) {
                loadJson(new String(Files.readAllBytes(path), StandardCharsets.UTF_8));
                return;
            }
            String name = pathOrResource.startsWith("/") ? pathOrResource.substring(1) : pathOrResource;
            try (InputStream in = Store.class.getClassLoader().getResourceAsStream(name)) {
                if (in == null) {
                    throw new IllegalArgumentException("no data file " + pathOrResource);
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                loadJson(new String(out.toByteArray(), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Replaces all data with the given JSON; user parameters, logs and the thread cache start empty. */
    @SuppressWarnings("unchecked")
    public static void loadJson(String json) {
        Map<String, Object> root = (Map<String, Object>) normalize(JSON.parseObject(json, Feature.OrderedField));
        context = map(root.get("context"));
        params = map(root.get("params"));
        perms = map(root.get("perms"));
        refs = map(root.get("refs"));
        data = new HashMap<>();
        for (Map.Entry<String, Object> e : map(root.get("data")).entrySet()) {
            data.put(e.getKey(), (List<Map<String, Object>>) e.getValue());
        }
        USER_PARAMS.clear();
        LOGS.clear();
        ThreadCache.clear();
    }

    public static Map<String, Object> context() {
        return context;
    }

    public static Object param(String key) {
        return params.get(key);
    }

    /** The user's entry of {@code perms}: {@code orgs} and {@code items}. */
    public static Map<String, Object> perms(long userId) {
        return map(perms.get(String.valueOf(userId)));
    }

    /** User parameters kept in memory, keyed by user, form and key. */
    public static Map<String, String> userParams() {
        return USER_PARAMS;
    }

    /** Operation logs kept in memory. */
    public static List<Object> logs() {
        return LOGS;
    }

    /** The entity a reference property points at, null when the property is no reference. */
    public static String refEntity(String entity, String property) {
        Object target = map(refs.get(entity)).get(property);
        return target == null ? null : target.toString();
    }

    /** The references of an entity: property to entity. */
    public static Map<String, Object> refs(String entity) {
        return map(refs.get(entity));
    }

    /** The records of an entity, as stored. */
    public static List<Map<String, Object>> records(String entity) {
        return data.getOrDefault(entity, Collections.<Map<String, Object>>emptyList());
    }

    /** The entities that hold records. */
    public static Set<String> entities() {
        return data.keySet();
    }

    /** The record of an entity with that id, or null. */
    public static Map<String, Object> find(String entity, Object id) {
        if (id == null || entity == null) {
            return null;
        }
        for (Map<String, Object> r : records(entity)) {
            if (compare(r.get("id"), id) == 0) {
                return r;
            }
        }
        return null;
    }

    /** Stores a record; one without an id (or with 0) gets the next id. Returns the id. */
    public static Object save(String entity, Map<String, Object> record) {
        List<Map<String, Object>> list = data.computeIfAbsent(entity, k -> new ArrayList<>());
        Object id = record.get("id");
        Map<String, Object> old = find(entity, id);
        if (old != null) {
            list.set(list.indexOf(old), record);
            return id;
        }
        if (id == null || compare(id, 0L) == 0) {
            long next = 0;
            for (Map<String, Object> r : list) {
                next = Math.max(next, toLong(r.get("id")));
            }
            id = next + 1;
            record.put("id", id);
        }
        list.add(record);
        return id;
    }

    /** The records of an entity that pass all filters (any of a record's entry rows may pass). */
    public static List<Map<String, Object>> filter(String entity, QFilter[] filters) {
        List<String> paths = new ArrayList<>();
        addFilterPaths(filters, paths);
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> r : records(entity)) {
            for (Map<String, Map<String, Object>> chosen : expand(r, paths)) {
                if (passes(entity, r, chosen, filters)) {
                    result.add(r);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Runs a query: a row per record, or per entry row when a path goes through an entry list.
     * Rows are keyed by alias, else by the path as written. Order {@code "f asc, g desc"}; top &lt;= 0 for all.
     */
    public static List<Map<String, Object>> query(String entity, String selectFields, QFilter[] filters,
                                                  String orderBy, int top) {
        List<String[]> items = parseSelect(selectFields);
        List<String[]> orders = new ArrayList<>();
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            for (String o : orderBy.split(",")) {
                String[] parts = o.trim().split("\\s+");
                orders.add(new String[]{parts[0], parts.length > 1 ? parts[1] : "asc"});
            }
        }
        List<String> paths = new ArrayList<>();
        for (String[] item : items) {
            paths.addAll(Arrays.asList(item).subList(2, item.length));
        }
        for (String[] o : orders) {
            paths.add(o[0]);
        }
        addFilterPaths(filters, paths);
        List<Map<String, Object>> rows = new ArrayList<>();
        List<Map<String, Object>> orderKeys = new ArrayList<>();
        for (Map<String, Object> r : records(entity)) {
            for (Map<String, Map<String, Object>> chosen : expand(r, paths)) {
                if (!passes(entity, r, chosen, filters)) {
                    continue;
                }
                Map<String, Object> row = new LinkedHashMap<>();
                for (String[] item : items) {
                    row.put(item[0], select(entity, r, chosen, item));
                }
                Map<String, Object> keys = new HashMap<>();
                for (String[] o : orders) {
                    keys.put(o[0], row.containsKey(o[0]) ? row.get(o[0]) : resolve(entity, r, chosen, o[0]));
                }
                rows.add(row);
                orderKeys.add(keys);
            }
        }
        if (!orders.isEmpty()) {
            List<Integer> index = new ArrayList<>();
            for (int i = 0; i < rows.size(); i++) {
                index.add(i);
            }
            index.sort((a, b) -> {
                for (String[] o : orders) {
                    int c = compare(orderKeys.get(a).get(o[0]), orderKeys.get(b).get(o[0]));
                    if (c != 0) {
                        return "desc".equalsIgnoreCase(o[1]) ? -c : c;
                    }
                }
                return 0;
            });
            List<Map<String, Object>> sorted = new ArrayList<>();
            for (int i : index) {
                sorted.add(rows.get(i));
            }
            rows = sorted;
        }
        return top > 0 && rows.size() > top ? new ArrayList<>(rows.subList(0, top)) : rows;
    }

    /** Select items: {alias, kind, paths...}; kind is path, text or case. */
    private static List<String[]> parseSelect(String selectFields) {
        List<String[]> items = new ArrayList<>();
        if (selectFields == null) {
            return items;
        }
        for (String s : selectFields.split(",")) {
            String item = s.trim();
            if (item.isEmpty()) {
                continue;
            }
            Matcher m = CASE.matcher(item);
            if (m.matches()) {
                items.add(new String[]{m.group(4), "case", m.group(1), m.group(2), m.group(3)});
            } else if (item.startsWith("'")) {
                int end = item.indexOf('\'', 1);
                Matcher alias = ITEM.matcher("x " + item.substring(end + 1).trim());
                items.add(new String[]{alias.matches() ? alias.group(2) : item, "text", item.substring(1, end)});
            } else if ((m = ITEM.matcher(item)).matches()) {
                items.add(new String[]{m.group(2), "path", m.group(1)});
            } else {
                items.add(new String[]{item, "path", item});
            }
        }
        return items;
    }

    private static Object select(String entity, Map<String, Object> r, Map<String, Map<String, Object>> chosen,
                                 String[] item) {
        if ("text".equals(item[1])) {
            return item[2];
        }
        if ("case".equals(item[1])) {
            boolean isNull = resolve(entity, r, chosen, item[2]) == null;
            return resolve(entity, r, chosen, isNull ? item[3] : item[4]);
        }
        return resolve(entity, r, chosen, item[2]);
    }

    private static boolean passes(String entity, Map<String, Object> r, Map<String, Map<String, Object>> chosen,
                                  QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(path -> resolve(entity, r, chosen, path))) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void addFilterPaths(QFilter[] filters, Collection<String> paths) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    f.addProperties(paths);
                }
            }
        }
    }

    /** One choice of entry row per entry list that a path goes through (an empty list gives a row of nulls). */
    private static List<Map<String, Map<String, Object>>> expand(Map<String, Object> r, Collection<String> paths) {
        Set<String> lists = new LinkedHashSet<>();
        for (String p : paths) {
            String head = p.split("\\.")[0];
            if (r.get(head) instanceof List) {
                lists.add(head);
            }
        }
        List<Map<String, Map<String, Object>>> result = new ArrayList<>();
        result.add(new HashMap<>());
        for (String list : lists) {
            List<Map<String, Map<String, Object>>> next = new ArrayList<>();
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> entries = (List<Map<String, Object>>) r.get(list);
            for (Map<String, Map<String, Object>> chosen : result) {
                for (Map<String, Object> e : entries.isEmpty() ? Collections.<Map<String, Object>>singletonList(null) : entries) {
                    Map<String, Map<String, Object>> c = new HashMap<>(chosen);
                    c.put(list, e);
                    next.add(c);
                }
            }
            result = next;
        }
        return result;
    }

    /** Follows a path through references (by {@code refs}) and entry lists; a reference at the end gives its id. */
    @SuppressWarnings("unchecked")
    private static Object resolve(String entity, Map<String, Object> r, Map<String, Map<String, Object>> chosen,
                                 String path) {
        String[] parts = path.split("\\.");
        String e = entity;
        Map<String, Object> m = r;
        for (int i = 0; i < parts.length; i++) {
            if (m == null) {
                return null;
            }
            String seg = parts[i];
            Object v = "masterid".equals(seg) && !m.containsKey(seg) ? m.get("id") : m.get(seg);
            if (v instanceof List) {
                List<Map<String, Object>> list = (List<Map<String, Object>>) v;
                m = chosen != null && m == r && chosen.containsKey(seg) ? chosen.get(seg)
                        : list.isEmpty() ? null : list.get(0);
                continue;
            }
            if (i == parts.length - 1) {
                return v;
            }
            String target = refEntity(e, seg);
            if (target == null || v == null) {
                return null;
            }
            if (i == parts.length - 2 && "id".equals(parts[i + 1])) {
                return v;
            }
            m = find(target, v);
            e = target;
        }
        return null;
    }

    /** Compares numbers numerically, booleans as booleans ("1"/"0" too), dates as dates, else as text; null first. */
    public static int compare(Object a, Object b) {
        a = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
        b = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBoolean(a), toBoolean(b));
        }
        BigDecimal x = toNumber(a);
        BigDecimal y = toNumber(b);
        if (x != null && y != null && (a instanceof Number || b instanceof Number)) {
            return x.compareTo(y);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return a.toString().compareTo(b.toString());
    }

    public static boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public static long toLong(Object v) {
        BigDecimal n = toNumber(v);
        return n == null ? 0L : n.longValue();
    }

    /** The number a value holds, or null. */
    public static BigDecimal toNumber(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return v instanceof Double || v instanceof Float ? BigDecimal.valueOf(((Number) v).doubleValue())
                    : BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof String) {
            try {
                return new BigDecimal(((String) v).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /** A date as written in data: yyyy-MM-dd[ HH:mm:ss], or today[±N], month[±N] (first day), with an optional time. */
    private static Date parseDate(String text) {
        try {
            if (ABSOLUTE.matcher(text).matches()) {
                return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
            }
            Matcher m = RELATIVE.matcher(text);
            if (!m.matches()) {
                return null;
            }
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            int n = m.group(2) == null ? 0 : Integer.parseInt(m.group(2).replace("+", ""));
            if ("month".equals(m.group(1))) {
                c.set(Calendar.DAY_OF_MONTH, 1);
                c.add(Calendar.MONTH, n);
            } else {
                c.add(Calendar.DAY_OF_MONTH, n);
            }
            if (m.group(3) != null) {
                Date time = new SimpleDateFormat(" HH:mm:ss").parse(m.group(3));
                Calendar t = Calendar.getInstance();
                t.setTime(time);
                c.set(Calendar.HOUR_OF_DAY, t.get(Calendar.HOUR_OF_DAY));
                c.set(Calendar.MINUTE, t.get(Calendar.MINUTE));
                c.set(Calendar.SECOND, t.get(Calendar.SECOND));
            }
            return c.getTime();
        } catch (ParseException e) {
            return null;
        }
    }

    /** JSON values as the store keeps them: Long, BigDecimal, Date, String, Boolean, lists and maps. */
    private static Object normalize(Object v) {
        if (v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                m.put(e.getKey().toString(), normalize(e.getValue()));
            }
            return m;
        }
        if (v instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object o : (List<?>) v) {
                list.add(normalize(o));
            }
            return list;
        }
        if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof BigInteger) {
            return ((Number) v).longValue();
        }
        if (v instanceof BigDecimal && ((BigDecimal) v).scale() <= 0) {
            return ((BigDecimal) v).longValue();
        }
        if (v instanceof String) {
            Date d = parseDate((String) v);
            return d == null ? v : d;
        }
        return v;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object v) {
        return v instanceof Map ? (Map<String, Object>) v : Collections.<String, Object>emptyMap();
    }
}
