// Stand-in for the platform class kd.bos.orm.query.QFilter: a filter of the stand-in store.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.stub.Store;

/**
 * A condition {@code property cp value} with and/or nests; and binds before or, each nest in parentheses.
 * Operators: = != &gt; &gt;= &lt; &lt;= in (collections and arrays) like (%).
 */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Whether a row passes, given the value of each property path. */
    public boolean test(Function<String, Object> values) {
        boolean any = false;
        boolean group = self(values.apply(property));
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(values);
            if ("and".equals(nest[0])) {
                group = group && next;
            } else {
                any = any || group;
                group = next;
            }
        }
        return any || group;
    }

    /** Adds the property paths of this filter and its nests. */
    public void addProperties(Collection<String> paths) {
        paths.add(property);
        for (Object[] nest : nests) {
            ((QFilter) nest[1]).addProperties(paths);
        }
    }

    private boolean self(Object v) {
        switch (cp) {
            case "=":
                return Store.compare(v, value) == 0;
            case "!=":
            case "<>":
                return v != null && Store.compare(v, value) != 0;
            case ">":
                return v != null && Store.compare(v, value) > 0;
            case ">=":
                return v != null && Store.compare(v, value) >= 0;
            case "<":
                return v != null && Store.compare(v, value) < 0;
            case "<=":
                return v != null && Store.compare(v, value) <= 0;
            case "in":
                for (Object o : values()) {
                    if (Store.compare(v, o) == 0) {
                        return true;
                    }
                }
                return false;
            case "like":
                String regex = ("\\Q" + value + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                return v != null && Pattern.compile(regex, Pattern.DOTALL).matcher(v.toString()).matches();
            // Only the operators listed in the class comment work in this stub; any other, such as
            // "not in" or "is null", throws, while the platform's QFilter accepts those.
            default:
                throw new UnsupportedOperationException("compare operator " + cp);
        }
    }

    private List<Object> values() {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }
}
