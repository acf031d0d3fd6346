/*
 * Mobile form plugin that keeps the organization view field (orgview) and the optional multi-org
 * field (orgf7) consistent. On new data it chooses the view from the "orgview" parameter, then
 * from the user's saved view if that is still authorized, then from the first authorized view. It
 * then fills orgf7 from the page cache, then from the "orgIds" parameter, then from the first
 * permitted org in that view. Both F7 pickers are filtered: views to authorized ones, orgs to
 * permitted ones in the current view. Changing the view trims or resets orgf7 and saves the view
 * per user, while changing orgf7 writes its ids into the page cache.
 */
package kd.tmc.mon.formplugin.mobile.orgview;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.mon.formplugin.mobile.MonPageJumpHandler;
import kd.tmc.mon.mobile.business.OrgHelper;
import kd.tmc.mon.mobile.business.TmcOrgDataHelper;

public class OrgViewProcessPlugin extends AbstractMobFormPlugin implements BeforeF7SelectListener {

    /**
     * Page-cache key holding the comma-joined orgf7 ids; getInputOrgIds reads it before any other
     * source.
     */
    private static final String CACHE_ORG_IDS = "cacheOrgIds";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Clicking this control opens the orgview picker through click below.
        this.addClickListeners("vectoraporgview");

        // 资金组织视图基础资料
        BasedataEdit orgView = getControl("orgview");
        orgView.addBeforeF7SelectListener(this);

        BasedataEdit orgF7 = getControl("orgf7");
        if (orgF7 != null) {
            orgF7.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Sets the view before the orgs because the default org lookup reads the current orgview
        // value.
        initOrgviewAndOrg();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String propName = evt.getProperty().getName();
        ListShowParameter lsp = (ListShowParameter) evt.getFormShowParameter();

        if (StringUtils.equals("orgview", propName)) {
            QFilter qFilter = new QFilter("id", "in", TmcOrgDataHelper.getAuthorizedOrgView());
            lsp.getListFilterParameter().getQFilters().add(qFilter);
            lsp.getListFilterParameter().setOrderBy("createtime desc");

        } else if ("orgf7".equals(propName)) {
            List<QFilter> qFilters = lsp.getListFilterParameter().getQFilters();
            // When no org is permitted, the list is filtered to id -1 instead of being left
            // unfiltered.
            List<Long> orgList = getPermOrgsRetainOrgView(10000);
            if (null != orgList) {
                if (orgList.isEmpty()) {
                    lsp.getListFilterParameter().getQFilters().add(new QFilter("id", "=", -1));
                } else {
                    qFilters.add(new QFilter("id", "in", orgList));
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control) evt.getSource();
        if (control.getKey().equals("vectoraporgview")) {
            BasedataEdit orgView = getControl("orgview");
            orgView.click();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String propName = e.getProperty().getName();
        // resetOrgF7 may roll orgview back to its old value, and saveOrgView runs afterwards, so
        // the saved id is whatever orgview_id holds after that rollback.
        if ("orgview".equalsIgnoreCase(propName)) {
            resetOrgF7(e.getChangeSet());
            saveOrgView();
        } else if ("orgf7".equalsIgnoreCase(propName)) {
            refreshCacheOrgIds();
        }
    }

    private void saveOrgView() {
        OrgViewHelper.saveOrgView(getModel().getValue("orgview_id"));
    }

    /**
     * 公司字段兼容处理（用于在页面未配置对应字段时不赋值）
     *
     * @param orgf7 需要设置的值
     */
    private void setPropOrgF7(Object[] orgf7) {
        IDataEntityProperty prop = getModel().getProperty("orgf7");
        if (prop != null) {
            getModel().setValue("orgf7", orgf7);
        }
    }

    private void initOrgviewAndOrg() {
        long inputOrgview = getInputOrgview();
        getModel().setValue("orgview", inputOrgview);

        setPropOrgF7(getInputOrgIds().toArray());
    }

    private void resetOrgF7(ChangeData[] changeSet) {
        List<Long> permOrgsRetainOrgView = getPermOrgsRetainOrgView(10000);
        // An empty list also covers the case where getPermOrgsRetainOrgView has already jumped to
        // an error page.
        if (permOrgsRetainOrgView == null || permOrgsRetainOrgView.isEmpty()) {
            // 该视图下可使用的组织为空，提示信息，组织视图不改变
            getView().showTipNotification(ResManager.loadKDString("您没有该视图下任何组织的权限。",
                    "OrgViewProcessPlugin_3", "tmc-mon-mobile"));
            if (changeSet.length > 0) {
                // Restores the previous view in init mode and clears the data-changed flag, so the
                // rollback does not count as a user edit.
                getModel().beginInit();
                getModel().setValue("orgview", changeSet[0].getOldValue());
                getModel().setDataChanged(false);
                getModel().endInit();
            }
        } else {
            Object orgf7 = OrgViewHelper.getProp(getView(), "orgf7");
            if (orgf7 != null) {
                DynamicObjectCollection orgRefs = (DynamicObjectCollection)orgf7;
                // A single selection equal to the view's first permitted org is already the
                // default, so nothing changes.
                if (orgRefs.size() == 1 && Objects.equals(orgRefs.get(0).get("fbasedataid_id"), permOrgsRetainOrgView.get(0))) {
                    return;
                }
                List<Long> selIds = orgRefs.stream().mapToLong(value -> value.getLong("fbasedataid_id")).boxed().collect(Collectors.toList());
                int oldSize = selIds.size();
                // 切换视图后，仅保留视图下有权限的已选组织
                selIds.retainAll(permOrgsRetainOrgView);
                int newSize = selIds.size();
                // For example, with selected [4, 6] and permitted [4, 6, 8] the selection stays.
                // With permitted [4, 8] the size drops from 2 to 1, and the whole selection
                // becomes the first permitted org instead of the trimmed [4].
                if (oldSize == newSize) {
                    // 切换视图后，所选的全部组织都有权限，无需重置
                    return;
                }
            }
            // 切换视图后已选的组织无权限，默认重置组织为视图下第一个组织
            setPropOrgF7(new Long[] {permOrgsRetainOrgView.get(0)});
        }
    }

    private void refreshCacheOrgIds() {
        getView().getPageCache().put(CACHE_ORG_IDS, getOutOrgIds());
    }

    protected long getInputOrgview() { // 通过自定义参数 orgview 传递资金组织视图
        // A parameter that is not a number lands in the catch, which skips the saved view and goes
        // straight to the first authorized view.
        try {
            String orgview = (String)getView().getFormShowParameter().getCustomParam("orgview");
            if (orgview != null) {
                long orgviewId = Long.parseLong(orgview);
                if (orgviewId > 0) {
                    return orgviewId;
                }
            }

            long orgViewId = OrgViewHelper.getOrgViewId();
            if (orgViewId > 0) {
                List<Long> authorizedOrgView = TmcOrgDataHelper.getAuthorizedOrgView();
                // The saved view is used only if it is still in the user's authorized views.
                if (authorizedOrgView.contains(orgViewId)) {
                    return orgViewId;
                }
            }
        } catch (NumberFormatException ignored) {
        }
        return TmcOrgDataHelper.getFirstAuthorizedOrgView();
    }

    protected String getOutOrgview() {
        return OrgViewHelper.getOutOrgview(getView());
    }

    protected Set<Long> getInputOrgIds() {
        // 1、依次从缓存、入参、默认规则中获取组织
        String cacheOrgIds = getView().getPageCache().get(CACHE_ORG_IDS);
        // A malformed cache value falls through to the parameter, and a malformed parameter falls
        // through to the default.
        if (StringUtils.isNotEmpty(cacheOrgIds)) {
            try {
                return Stream.of(cacheOrgIds.split(",")).map(Long::parseLong).collect(Collectors.toSet());
            } catch (Exception ignored) {
            }
        }

        String orgidsStr = (String)getView().getFormShowParameter().getCustomParam("orgIds");
        if (StringUtils.isNotEmpty(orgidsStr)) {
            try {
                return Stream.of(orgidsStr.split(",")).map(Long::parseLong).collect(Collectors.toSet());
            } catch (Exception ignored) {
            }
        }

        // The default depends on orgview already being set, which initOrgviewAndOrg ensures.
        return new HashSet<>(getDefaultOrgs());
    }

    protected String getOutOrgIds() {
        return OrgViewHelper.getOutOrgIds(getView());
    }

    /**
     * 默认组织：当前组织视图下权限内的首个组织
     */
    protected List<Long> getDefaultOrgs() {
        List<Long> list = new ArrayList<>();
        // Asks for a single row, which is the lowest structure level and then the smallest number
        // in the view.
        List<Long> defaultOrgs = getPermOrgsRetainOrgView(1);
        if (defaultOrgs != null && defaultOrgs.size() > 0) {
            list.add(defaultOrgs.get(0));
        }
        return list;
    }

    protected List<Long> getPermOrgsRetainOrgView(int top) {
        DynamicObject orgView = (DynamicObject)this.getModel().getValue("orgview");
        // A null view, for example when no authorized view was found, leads to the error page.
        if (orgView == null) {
            showErrorPage(ResManager.loadKDString("您没有任何资金组织视图的权限。",
                    "OrgViewProcessPlugin_1", "tmc-mon-mobile"));
            // Returns an empty list after the jump, so callers go on with no orgs.
            return new ArrayList<>(0);
        } else {
            Set<Long> orgList = OrgHelper.getPermOrgs();
            if (orgList.isEmpty()) {
                showErrorPage(ResManager.loadKDString("您没有任何资金组织的权限。",
                        "OrgViewProcessPlugin_2", "tmc-mon-mobile"));
                return new ArrayList<>(0);
            }
            // The view's primary key filters bos_org by structure.view.
            return OrgViewHelper.retainOrgView(orgView.getPkValue(), orgList, top);
        }
    }

    protected void showErrorPage(String msg) {
        MonPageJumpHandler.jumpToErrorPage(this, msg);
    }

}
