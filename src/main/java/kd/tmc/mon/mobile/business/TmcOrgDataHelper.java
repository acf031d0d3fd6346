/*
 * Finds the org view schemas that contain the user's permitted organizations. It first reads the
 * view id of each permitted bos_org row, then loads those views from bos_org_viewschema sorted by
 * id. The first view in that order is taken as the default.
 */
package kd.tmc.mon.mobile.business;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织视图权限
 */
public class TmcOrgDataHelper {

    /** 含有权限组织的组织视图，按id排序 */
    public static List<Long> getAuthorizedOrgView() {
        Set<Long> viewIds = QueryServiceHelper.query("bos_org", "structure.view",
                new QFilter("id", "in", OrgHelper.getPermOrgs()).toArray())
                .stream().map(org -> org.getLong("structure.view")).collect(Collectors.toSet());
        // Querying the schema entity keeps only view ids that exist there. The set has already
        // removed duplicate view ids.
        return QueryServiceHelper.query("bos_org_viewschema", "id", new QFilter("id", "in", viewIds).toArray(), "id asc")
                .stream().map(view -> view.getLong("id")).collect(Collectors.toList());
    }

    /** 首个有权限的组织视图，无则为0 */
    public static long getFirstAuthorizedOrgView() {
        List<Long> orgViews = getAuthorizedOrgView();
        return orgViews.isEmpty() ? 0L : orgViews.get(0);
    }
}
