/*
 * Resolves the organizations the current user may access in the app numbered mon. It also picks a
 * main organization from a set, preferring the request's current organization.
 */
package kd.tmc.mon.mobile.business;

import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.entity.AppMetadataCache;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 组织权限
 */
public class OrgHelper {

    /** 当前用户在资金洞察中有权限的组织 */
    public static Set<Long> getPermOrgs() {
        long userId = RequestContext.get().getCurrUserId();
        return new HashSet<>(PermissionServiceHelper.getAllPermOrgs(userId, AppMetadataCache.getAppInfo("mon").getId()));
    }

    /** 主组织：当前组织在其中时取当前组织，否则取id最小的组织，无组织时为0 */
    public static long getMainEntityOrgId(Set<Long> orgIds) {
        long orgId = RequestContext.get().getOrgId();
        if (orgIds.contains(orgId)) {
            return orgId;
        }
        // For {30, 12, 57}, when the current organization is 5, the result is 12.
        return orgIds.stream().min(Long::compare).orElse(0L);
    }
}
