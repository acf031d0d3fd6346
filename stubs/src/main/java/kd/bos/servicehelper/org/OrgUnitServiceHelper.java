// Stand-in for the platform class kd.bos.servicehelper.org.OrgUnitServiceHelper: the org structure of the data.
package kd.bos.servicehelper.org;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

/**
 * Orgs by the structure rows of an org view ({@code bos_org.structure}: view, parent, level).
 */
public final class OrgUnitServiceHelper {

    private OrgUnitServiceHelper() {
    }

    /** The orgs under the given ones in that view, at any depth; the given ones first when included. */
    public static List<Long> getAllSubordinateOrgs(long viewId, List<Long> orgs, boolean includeSelf) {
        Map<Long, List<Long>> children = new HashMap<>();
        QFilter inView = new QFilter("structure.view", "=", viewId);
        for (Map<String, Object> row : Store.query("bos_org", "id,structure.parent parent", inView.toArray(), null, -1)) {
            children.computeIfAbsent(Store.toLong(row.get("parent")), k -> new ArrayList<>()).add(Store.toLong(row.get("id")));
        }
        Set<Long> result = new LinkedHashSet<>();
        if (includeSelf) {
            result.addAll(orgs);
        }
        Deque<Long> todo = new ArrayDeque<>(orgs);
        Set<Long> seen = new LinkedHashSet<>(orgs);
        while (!todo.isEmpty()) {
            for (Long child : children.getOrDefault(todo.poll(), new ArrayList<>())) {
                if (seen.add(child)) {
                    result.add(child);
                    todo.add(child);
                }
            }
        }
        return new ArrayList<>(result);
    }
}
