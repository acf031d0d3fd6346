/*
 * Opens the monitoring module's mobile pages from a form plugin, with one method per target page,
 * each building a FormShower on the plugin's view. Most methods first pass the helper's
 * organization view and org ids as custom params. They then add page-specific params, and
 * optionally a close callback, the right flag and a permission check, before calling show.
 * Depending on the constructor, the org values come from the caller or are read once from the
 * current view through OrgViewHelper. Each page picks its own permission check: its own form, a
 * card form id, subjects, or none at all.
 */
package kd.tmc.mon.formplugin.mobile.manager.page;

import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tmc.mon.formplugin.mobile.bo.ScreenConditionInfo;
import kd.tmc.mon.formplugin.mobile.card.ISubject;
import kd.tmc.mon.formplugin.mobile.card.SubjectEnum;
import kd.tmc.mon.formplugin.mobile.orgview.OrgViewHelper;

public class PageShowHelper {

    private final AbstractFormPlugin plugin;
    /**
     * Fixed at construction and copied into every page this helper opens, so all those pages share
     * one org context.
     */
    private final String orgview;
    private final String orgIds;

    public PageShowHelper(AbstractFormPlugin plugin, String orgview, String orgIds) {
        this.plugin = plugin;
        this.orgview = orgview;
        this.orgIds = orgIds;
    }

    public PageShowHelper(AbstractFormPlugin plugin) {
        this.plugin = plugin;
        // Read once here, so later changes to the current view's org selection do not reach pages
        // opened through this helper.
        this.orgview = OrgViewHelper.getOutOrgview(plugin.getView());
        this.orgIds = OrgViewHelper.getOutOrgIds(plugin.getView());
    }

    public void jumpToIndexPage() {
        FormShower shower = new FormShower(plugin.getView(), PageEnum.mon_index_card_m);
        // Carries no permission check, so the index page always opens.
        shower.orgview(orgview).org(orgIds).show();
    }

    public void jumpToFundDistPage(String tabKey) {
        FormShower shower = new FormShower(plugin.getView(), PageEnum.mon_funddist_m);
        // The callback action id is the page's form id, which lets the plugin's close handler spot
        // this page. Permission is checked against the card form mon_funddist_card_m, not the page
        // itself.
        shower.orgview(orgview).org(orgIds).setCustomParam("tabKey",tabKey)
                .closeCallBack(new CloseCallBack(plugin, "mon_funddist_m"))
                .checkPermAndTip("mon_funddist_card_m")
                .show(ShowType.Floating);
    }

    public void jumpToFundTrafficPage(String dateRange) {
        FormShower shower = new FormShower(plugin.getView(), PageEnum.mon_fundtraffic_m);
        // Permission here is checked against the fund traffic card form, not the page that opens.
        shower.orgview(orgview).org(orgIds).setCustomParam("dateRange", dateRange)
                .checkPermAndTip("mon_fundtraffic_card_m")
                .show();
    }

    public void jumpToMinePage() {
        FormShower shower = new FormShower(plugin.getView(), PageEnum.mon_mine_m);
        shower.orgview(orgview).org(orgIds).show();
    }

    public void jumpToCardSetting(String actionId) {
        FormShower shower = new FormShower(plugin.getView(), PageEnum.mon_index_select_card_m);
        // Passes only a close callback, with no org params and no permission check. The
        // caller-given actionId lets the plugin tell this return apart from others.
        shower.closeCallBack(new CloseCallBack(plugin, actionId))
                .show();
    }

    public void jumpToSubjectCardPage(ISubject subject, String sourceFormId, Map<String, String> params) {
        // The form to open is whatever sourceFormId names, so the caption comes from the subject
        // rather than from PageEnum.
        FormShower shower = new FormShower(plugin.getView(), sourceFormId);
        shower.orgview(orgview).org(orgIds).setCaption(subject.getCaption())
                //这里额外传递formIds
                .setCustomParam("formIds", subject.getFormIds())
                .setHasRight(true);
        // Runs after the fixed params, so a key such as orgview in params replaces the helper's
        // value.
        params.forEach(shower::setCustomParam);
        if ("mon_billanalysis_tab".equals(sourceFormId)) { //账户流水分析特殊处理
            // The account bill analysis tab is checked against the receipt and payment analysis
            // subjects, not the subject passed in.
            shower.checkSubjectPermAndTip(SubjectEnum.RECBILLANALYSIS, SubjectEnum.PAYBILLANALYSIS)
                    .show();
        } else {
            shower.checkSubjectPermAndTip(subject)
                    .show();
        }
    }

    /**
     * 跳转交易监控页面
     */
    public void jumpToBusinessMonitorPage() {
        FormShower shower = new FormShower(plugin.getView(), PageEnum.mon_business_monitoring_m);
        // The no-argument check uses mon_business_monitoring_m, the form id of the page being
        // opened.
        shower.orgview(orgview).org(orgIds).checkPermAndTip().show();
    }

    /**
     * 跳转客商评价页面
     * @param tabKey 客商/银行类别
     * @param dateRange 日期类型
     */
    public void jumpToEvaluationPage(String tabKey, String dateRange) {
        FormShower shower = new FormShower(plugin.getView(), PageEnum.mon_evaluation_m);
        // A null or blank tabKey is left out entirely, while dateRange is always set, even when
        // null.
        if (StringUtils.isNotBlank(tabKey)) {
            shower.getParameter().setCustomParam("tabKey", tabKey);
        }
        shower.orgview(orgview).org(orgIds).setCustomParam("dateRange", dateRange).setHasRight(true)
                .checkPermAndTip().show();
    }

    /**
     * 跳转金融机构评价页面
     */
    public void jumpToFinEvaluationPage() {
        FormShower shower = new FormShower(plugin.getView(), PageEnum.mon_finevaluation_m);
        shower.orgview(orgview).org(orgIds).setHasRight(true).checkPermAndTip().show();
    }

    /**
     * 跳转银行流水时间更新页面
     */
    public void jumpToBankCostRenewTimePage() {
        FormShower shower = new FormShower(plugin.getView(), PageEnum.mon_bankcost_renewtime_m);
        shower.orgview(orgview).org(orgIds)
                .setCustomParam("sourcePage", plugin.getView().getFormShowParameter().getFormId())
                .setHasRight(true).checkPermAndTip("mon_bankcost_renewtime_m").show();
    }

    /**
     * 跳转银企余额页面
     */
    public void jumpToBankBalancePage() {
        FormShower shower = new FormShower(plugin.getView(), PageEnum.mon_bankbalance_m);
        shower.orgview(orgview).org(orgIds).setHasRight(true).checkPermAndTip("mon_bankbalance_m").show();
    }

    /**
     * 跳转资金流量排行详情页面
     */
    public void jumpToFundRankPage(String tabKey,String dateRange) {
        FormShower shower = new FormShower(plugin.getView(), PageEnum.mon_fundrank_m);
        // No permission check, so the rank page opens whenever it is called. The same holds for
        // the structure, journal, detail, sub and stock detail pages below.
        shower.orgview(orgview).org(orgIds).setCustomParam("tabKey",tabKey).setCustomParam("dateRange",dateRange).setHasRight(true).show();
    }

    /**
     * 跳转资金流量结构详情页面
     */
    public void jumpToTrafficStructureDetailPage(String dateRangeString, String direction) {
        FormShower shower = new FormShower(plugin.getView(), PageEnum.mon_trafficstructure_d);
        shower.orgview(orgview).org(orgIds).setCustomParam("dateRange",dateRangeString).setCustomParam("direction",direction).setHasRight(true).show();
    }
    /**
     * 跳转资金流量-流水详情页面
     * @param tradeDetailId : 流水id
     * @param entityname : 实体
     */
    public void jumpToFundTrafficJournalPage(Object tradeDetailId,String entityname) {
        FormShower shower = new FormShower(plugin.getView(), PageEnum.mon_fundtraffic_journal_m);
        shower.orgview(orgview).org(orgIds).setCustomParam("tradeDetailId",tradeDetailId)
                .setCustomParam("entityName",entityname)
                .show();
    }

    /**
     * 跳转资金流量详情页面
     * @param accountBankIds ：需要进行过滤的银行账号id
     * @param screenConditionJson ：筛选项控件过滤条件json
     */
    public void jumpToFundTrafficDetailPage(String accountBankIds, String screenConditionJson) {
        FormShower shower = new FormShower(plugin.getView(), PageEnum.mon_fundtraffic_d);
        shower.orgview(orgview).org(orgIds)
                .setCustomParam("accountBankIds",accountBankIds)
                .setCustomParam(ScreenConditionInfo.SCREEN_CONDITION_PARAMETER,screenConditionJson)
                .show();
    }

    /**
     * 跳转账户分布详情页
     * @param type ：类型
     * @param id ： 账号/机构id
     */
    public void jumpToFundDistSubPage(String type,Object id){
        FormShower shower = new FormShower(plugin.getView(), PageEnum.mon_funddist_sub1_m);
        shower.orgview(orgview).org(orgIds)
                .setCustomParam("type",type)
                .setCustomParam("id",id.toString())
                .show();
    }

    /**
     * 跳转资金存量详情页
     * @param orgId ： 组织id
     * @param bankMark ： 机构id，银行id，账号id
     * @param name ： 当前点击的名字
     */
    public void jumpStockDetailPage(Long orgId,String bankMark,String name){
        FormShower shower = new FormShower(plugin.getView(), PageEnum.mon_stockdetail_m);
        shower.orgview(orgview).org(orgIds)
                .setCustomParam("orgId",orgId.toString())
                .setCustomParam("bankMark",bankMark)
                .setCustomParam("name", name)
                .show();
    }

    /**
     *
     * @param orgId ：组织
     * @param bankMark ： ban/type/account
     * @param name ：名称
     * @param param ： 自定义参数
     */
    public void jumpStockDetailPageByCustom(Long orgId,String bankMark,String name,Map<String, Object> param){
        FormShower shower = new FormShower(plugin.getView(), PageEnum.mon_stockdetail_m);
        shower.orgview(orgview).org(orgIds)
                .setCustomParam("orgId",orgId.toString())
                .setCustomParam("bankMark",bankMark)
                .setCustomParam("name", name);
        // The param entries are put after the fixed ones, so a duplicate key such as name takes
        // param's value.
        shower.getParameter().getCustomParams().putAll(param);
        shower.show();
    }

    /**
     *
     * @param orgId ：组织
     * @param bankMark ： ban/type/account
     * @param name ：名称
     * @param param ： 自定义参数
     */
    public void jumpSubOrgPageByCustom(Long orgId,String bankMark,String name,Map<String, Object> param){
        // Opened by a plain form id with no PageEnum preset, so no caption is set. The orgId
        // argument is sent under the key bankId.
        FormShower shower = new FormShower(plugin.getView(), "mon_funddistbyorg_m");
        shower.orgview(orgview).org(orgIds)
                .setCustomParam("bankId",orgId.toString())
                .setCustomParam("bankMark",bankMark)
                .setCustomParam("name", name);
        // As in jumpStockDetailPageByCustom, a duplicate key in param replaces the values set
        // above.
        shower.getParameter().getCustomParams().putAll(param);
        shower.show();
    }

    /**
     *
     * @param accountId 账户Id
     * @param dateRange  时间范围
     */
    public void jumpFundTrafficPage(Long accountId, String dateRange) {
        FormShower shower = new FormShower(plugin.getView(), PageEnum.mon_fundtraffic_m);
        // Same target and permission check as jumpToFundTrafficPage, plus an accountId string.
        // accountId must not be null.
        shower.orgview(orgview).org(orgIds)
                .setCustomParam("accountId", accountId.toString())
                .setCustomParam("dateRange", dateRange)
                .checkPermAndTip("mon_fundtraffic_card_m")
                .show();
    }

    /**
     * 在容器中显示对应的卡片
     */
    public void showCard(String formId, Map<String, String> params) {
        // formId is trimmed both for the form id and for the target key, so stray spaces cannot
        // make the two disagree. A null formId throws.
        FormShower shower = new FormShower(plugin.getView(), formId.trim());
        shower.orgview(orgview).org(orgIds);
        params.forEach(shower::setCustomParam);
        // The target key equals the trimmed form id, so the card is placed in the container whose
        // key matches that id. The shower runs no permission check.
        shower.getParameter().getOpenStyle().setTargetKey(formId.trim());
        shower.show(ShowType.InContainer);
    }
}
