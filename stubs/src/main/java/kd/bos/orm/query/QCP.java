// Stand-in for the platform class kd.bos.orm.query.QCP: the compare operators of a filter.
package kd.bos.orm.query;

/**
 * Compare operators as QFilter takes them.
 */
public final class QCP {

    /**
     * Only these five operators are named in this stub; the platform's QCP also names others, such
     * as equals and not_in.
     */
    public static final String large_than = ">";
    public static final String large_equals = ">=";
    public static final String less_than = "<";
    public static final String in = "in";
    public static final String like = "like";

    private QCP() {
    }
}
