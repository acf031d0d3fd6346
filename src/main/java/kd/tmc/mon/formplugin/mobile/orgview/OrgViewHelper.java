/*
 * Works out which organization ids a mobile form should use, based on an organization view and a
 * selection. getOrgIdList takes ids from the form's orgf7 field if the page has one, otherwise
 * from the "orgIds" custom parameter, otherwise from the user's permitted orgs. It then expands
 * them to their subordinates in the chosen view and keeps only the permitted ones. getProp guards
 * the model reads, so a page without a field yields null. The chosen view id is stored per user
 * under the index card form: saveOrgView writes it and getOrgViewId reads it back.
 */
package kd.tmc.mon.formplugin.mobile.orgview;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.data.ParameterHelper;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.tmc.mon.formplugin.mobile.manager.page.PageEnum;
import kd.tmc.mon.mobile.business.OrgHelper;

public class OrgViewHelper {

    private static final Log logger = LogFactory.getLog(OrgViewHelper.class);

    private static final String ALGO_KEY = "kd.tmc.mon.formplugin.mobile.orgview";

    /**
     * Returns the same ids as getOrgIdList, with duplicates removed and order dropped.
     */
    public static Set<Long> getOrgIds(IFormView view) {
        List<Long> orgIdList = getOrgIdList(view);
        logger.info("getOrgIds > replenishOrgIds:" + orgIdList);
        return new HashSet<>(orgIdList);
    }

    public static List<Long> getOrgIdList(IFormView view) {
        // 1、从入参、缓存补齐组织
        Object orgf7 = getProp(view, "orgf7");
        List<Long> ids;
        // Reached when the page has no orgf7 field or the field holds null.
        if (orgf7 == null) {
            String orgf7text = (String)view.getFormShowParameter().getCustomParam("orgIds");
            if (StringUtils.isEmpty(orgf7text)) {
                ids = new ArrayList<>(OrgHelper.getPermOrgs());
            } else {
                // For example, "3,7" gives [3, 7]; an entry that is not a number throws
                // NumberFormatException, which is not caught here.
                ids = Stream.of(orgf7text.split(",")).map(Long::parseLong).collect(Collectors.toList());
            }
        } else {
            DynamicObjectCollection orgRefs = (DynamicObjectCollection)orgf7;
            // Each row of the multi-value field holds one selected org id under fbasedataid_id.
            ids = orgRefs.stream().map(org -> org.getLong("fbasedataid_id")).collect(Collectors.toList());
        }

        // 2、获取输出组织视图
        String orgview = getOutOrgview(view);
        if (orgview == null) {
            // With neither a field value nor a parameter, the fixed view id "08" is used;
            // replenishOrgIds parses it as the long 8.
            orgview = "08";
        }
        logger.info("getOrgIds > input orgids:" + ids + " orgview: " + orgview);
        return replenishOrgIds(orgview, ids);
    }


    public static List<Long> replenishOrgIds(Object orgview, List<Long> ids) {
        // 3、以下级组织补齐和权限校验的方式，返回选择组织
        List<Long> subordinateOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(Long.valueOf(String.valueOf(orgview)), ids, true);
        Set<Long> permOrgs = OrgHelper.getPermOrgs();
        // Keeps only subordinates the user may see; for example, subordinates [1, 2, 3] with
        // permissions {2, 3, 9} give [2, 3].
        subordinateOrgs.retainAll(permOrgs);
        return subordinateOrgs;
    }

    public static String getOutOrgview(IFormView view) {
        Object orgview = getProp(view, "orgview_id");
        // Only a Long zero counts as unset; in that case the "orgview" custom parameter is
        // returned instead, and it may be null.
        if (orgview != null && !Objects.equals(orgview, 0L)) {
            return String.valueOf(orgview);
        }
        return (String)view.getFormShowParameter().getCustomParam("orgview");
    }

    public static String getOutOrgIds(IFormView view) {
        Object orgf7 = getProp(view, "orgf7");
        if (orgf7 == null) {
            return (String)view.getFormShowParameter().getCustomParam("orgIds");
        }
        DynamicObjectCollection orgRefs = (DynamicObjectCollection)orgf7;
        // Builds the comma-joined form that the parsers accept; for example, selected orgs 5 and 7
        // give "5,7".
        return orgRefs.stream().map(v -> String.valueOf(v.getLong("fbasedataid_id"))).collect(Collectors.joining(","));
    }

    public static Object getProp(IFormView view, String propName) {
        // 页面未配置该字段时返回 null
        IDataEntityProperty prop = view.getModel().getProperty(propName);
        if (prop != null) {
            return view.getModel().getValue(propName);
        }
        return null;
    }

    /**
     * Returns the ids in orgList whose structure belongs to the given view, ordered by structure
     * level and then by number, limited to top rows.
     */
    public static List<Long> retainOrgView(Object orgviewPk, Set<Long> orgList, int top) {
        // 3、在权限内进行组织视图过滤
        List<Long> orgIds = new ArrayList<>(5);
        QFilter viewFilter = new QFilter("structure.view", "=", orgviewPk).and("id", "in", orgList);
        String orderby = "structure.level asc,number asc";
        // try-with-resources closes the DataSet even if reading a row fails.
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                ALGO_KEY, "bos_org", "id",
                viewFilter.toArray(), orderby, top)) {
            for (Row row : ds) {
                orgIds.add(row.getLong("id"));
            }
        }
        return orgIds;
    }

    public static void saveOrgView(Object orgviewId) {
        long currUserId = RequestContext.get().getCurrUserId();
        ParameterHelper.saveUserCustParameter(currUserId, PageEnum.mon_index_card_m.getFormId(),
                "cache_index_orgview", String.valueOf(orgviewId));
    }

    public static long getOrgViewId() {
        long currUserId = RequestContext.get().getCurrUserId();
        String indexOrgview = ParameterHelper.getUserCustParameter(currUserId, PageEnum.mon_index_card_m.getFormId(),
                "cache_index_orgview");
        if (StringUtils.isNotEmpty(indexOrgview)) {
            // A stored value that is not a number throws NumberFormatException to the caller.
            return Long.parseLong(indexOrgview);
        } else {
            // 0 means no view is stored; callers only accept ids above 0.
            return 0;
        }
    }

}
