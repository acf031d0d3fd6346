/*
 * Base for mobile pages that show card forms inside containers once an org view and organizations
 * are chosen. Subclasses supply initContainer, which runs after new data is created, and
 * addCustomCards, which buildCard hands off to. addCard shows one card only when the permission
 * check passes. The card form ids and their parameters sit in the page cache under two keys, so
 * refreshCache can rebuild the same cards with new parameters. getParams lays the cached
 * parameters over getInitParams.
 */
package kd.tmc.mon.formplugin.mobile.card;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.tmc.mon.formplugin.mobile.manager.page.PageShowHelper;
import kd.tmc.mon.formplugin.mobile.orgview.OrgViewHelper;
import kd.tmc.mon.formplugin.mobile.orgview.OrgViewProcessPlugin;
import kd.tmc.mon.formplugin.mobile.perm.MonPermHelper;

/**
 * 卡片容器页：选定组织视图和组织后，在容器中显示卡片
 */
public abstract class AbstractContainerFormPlugin extends OrgViewProcessPlugin {

    /**
     * Page-cache key for the formIds string last given to dataCache; the one-argument refreshCache
     * reads it back.
     */
    private static final String CACHE_CARD_FORM_IDS = "cacheCardFormIds";

    /**
     * Page-cache key for the JSON of the parameter map last given to dataCache.
     */
    private static final String CACHE_CARD_PARAMS = "cacheCardParams";

    /**
     * Key of the custom control that lists the selected organization names; used for both its
     * metadata and its visibility.
     */
    private static final String CTRL_ORG = "orgcustomcontrol";

    /**
     * 组织视图和组织由 initOrgviewAndOrg 先行设置，这里只显示卡片
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        initContainer();
    }

    /**
     * 按入参或默认规则设置组织视图和组织（不触发值改变），有组织时为 true
     */
    protected boolean initOrgviewAndOrg() {
        IDataModel model = getModel();
        // Setting values between beginInit and endInit keeps value-change handlers from firing
        // while the page is being filled.
        model.beginInit();
        model.setValue("orgview", getInputOrgview());
        model.setValue("orgf7", getInputOrgIds().toArray());
        model.endInit();
        // The result comes from getOutOrgIds in the parent plugin, not from reading back the field
        // just set.
        return StringUtils.isNotEmpty(getOutOrgIds());
    }

    protected abstract void initContainer();

    protected abstract void addCustomCards(String formIds, Map<String, String> params);

    /**
     * 卡片首次打开时的参数：无（组织视图和组织由 PageShowHelper 传递）
     */
    protected Map<String, String> getInitParams() {
        return new HashMap<>();
    }

    /**
     * 卡片上次打开时的参数，尚未打开时为 getInitParams
     */
    protected Map<String, String> getParams() {
        String cachedParams = getPageCache().get(CACHE_CARD_PARAMS);
        // Starts from fresh init params so cached entries override them key by key, while keys
        // only in the init map survive; e.g. init {a=1} and cached {a=2,b=3} give {a=2,b=3}.
        Map<String, String> params = getInitParams();
        if (cachedParams != null) {
            params.putAll(SerializationUtils.fromJsonString(cachedParams, Map.class));
        }
        return params;
    }

    /**
     * 暂存当前显示的卡片及其参数，供 refreshCache 重建
     */
    protected void dataCache(String formIds, Map<String, String> params) {
        getPageCache().put(CACHE_CARD_FORM_IDS, formIds);
        // The page cache stores strings, so the map is kept as JSON and parsed again in getParams.
        getPageCache().put(CACHE_CARD_PARAMS, SerializationUtils.toJsonString(params));
    }

    protected void buildCard(String formIds, Map<String, String> params) {
        addCustomCards(formIds, params);
    }

    /**
     * 有权限时在同名容器中显示卡片，无权限时为 false
     */
    protected boolean addCard(String formId, Map<String, String> params) {
        // With no permission nothing is shown, and the false result lets the caller tell which
        // cards were skipped.
        if (!MonPermHelper.checkPerm(formId)) {
            return false;
        }
        new PageShowHelper(this).showCard(formId, params);
        return true;
    }

    /**
     * 以 params 重建暂存的卡片
     */
    protected void refreshCache(Map<String, String> params) {
        // If dataCache has never run, the cached form ids are null and are passed on as null.
        refreshCache(getPageCache().get(CACHE_CARD_FORM_IDS), params);
    }

    protected void refreshCache(String formIds, Map<String, String> params) {
        // Caching first means a later refreshCache(params) reuses these form ids together with the
        // newest parameters.
        dataCache(formIds, params);
        buildCard(formIds, params);
    }

    /**
     * 把所选组织的名称交给组织自定义控件，无组织时隐藏
     */
    protected void loadOrgCustomControl() {
        Object orgf7 = OrgViewHelper.getProp(getView(), "orgf7");
        // A null field gives an empty string, which hides the control below; two organizations
        // named A and B give "A,B".
        String orgNames = orgf7 == null ? "" : ((DynamicObjectCollection) orgf7).stream()
                .map(org -> org.getDynamicObject("fbasedataid").getString("name")).collect(Collectors.joining(","));
        CustomCtrlPropHelper.setCustomCtrlProp(getView(), CTRL_ORG, orgNames, StringUtils.isNotEmpty(orgNames));
    }
}
