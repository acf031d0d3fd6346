/*
 * Lists the monitoring module's mobile pages, each constant holding a form id spelled the same as
 * its name. Each constant turns into a floating mobile show parameter with a localized caption.
 * getCaption switches on that form id and loads a string from the tmc-mon-mobile resource bundle.
 * create calls it and sets the caption only when the result is non-empty.
 */
package kd.tmc.mon.formplugin.mobile.manager.page;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;

public enum PageEnum {

    mon_index_card_m("mon_index_card_m"),

    mon_funddist_m("mon_funddist_m"),

    mon_fundtraffic_m("mon_fundtraffic_m"),

    mon_mine_m("mon_mine_m"),

    /**
     * Its caption is empty, so create leaves the caption unset for this page.
     */
    mon_index_select_card_m("mon_index_select_card_m"),

    mon_business_monitoring_m("mon_business_monitoring_m"),

    mon_evaluation_m("mon_evaluation_m"),

    mon_finevaluation_m("mon_finevaluation_m"),

    mon_bankcost_renewtime_m("mon_bankcost_renewtime_m"),

    mon_bankbalance_m("mon_bankbalance_m"),

    mon_trafficstructure_d("mon_trafficstructure_d"),

    mon_fundrank_m("mon_fundrank_m"),

    mon_fundtraffic_journal_m("mon_fundtraffic_journal_m"),

    mon_fundtraffic_d("mon_fundtraffic_d"),

    mon_funddist_sub1_m("mon_funddist_sub1_m"),

    mon_stock_m("mon_stock_m"),

    mon_stockdetail_m("mon_stockdetail_m");

    /**
     * getCaption switches on this string, not on the constant. If an id changes without a matching
     * case, the caption falls through to the default branch.
     */
    private final String formId;

    PageEnum(String formId){
        this.formId = formId;
    }

    public String getFormId() {
        return formId;
    }

    public String getCaption() {
        switch (formId){
            case "mon_index_card_m":
                return ResManager.loadKDString("资金洞察", "PageEnum_0", "tmc-mon-mobile");
            case "mon_funddist_m":
                return ResManager.loadKDString("资金分布", "PageEnum_1", "tmc-mon-mobile");
            case "mon_fundtraffic_m":
                return ResManager.loadKDString("资金流量", "PageEnum_2", "tmc-mon-mobile");
            case "mon_mine_m":
                return ResManager.loadKDString("我的", "PageEnum_3", "tmc-mon-mobile");
            case "mon_index_select_card_m":
                // Empty rather than a resource string, so the isNotEmpty test in create skips
                // setCaption for the card selection page.
                return "";
            case "mon_business_monitoring_m":
                return ResManager.loadKDString("交易监控", "PageEnum_4", "tmc-mon-mobile");
            case "mon_evaluation_m":
                return ResManager.loadKDString("客商评价", "PageEnum_5", "tmc-mon-mobile");
            case "mon_stock_m":
                return ResManager.loadKDString("资金存量", "PageEnum_6", "tmc-mon-mobile");
            case "mon_stockdetail_m":
                return ResManager.loadKDString("资金存量详情", "PageEnum_7", "tmc-mon-mobile");
            case "mon_finevaluation_m":
                return ResManager.loadKDString("金融机构评价", "PageEnum_8", "tmc-mon-mobile");
            case "mon_bankcost_renewtime_m":
                return ResManager.loadKDString("银行流水更新时间", "PageEnum_9", "tmc-mon-mobile");
            case "mon_trafficstructure_d":
                return ResManager.loadKDString("资金流量结构详情", "PageEnum_10", "tmc-mon-mobile");
            case "mon_fundrank_m":
                return ResManager.loadKDString("资金流量排行", "PageEnum_11", "tmc-mon-mobile");
            case "mon_bankbalance_m":
                return ResManager.loadKDString("银企余额", "PageEnum_12", "tmc-mon-mobile");
            case "mon_fundtraffic_journal_m":
                return ResManager.loadKDString("交易详情", "PageEnum_13", "tmc-mon-mobile");
            case "mon_fundtraffic_d":
                return ResManager.loadKDString("资金流量详情", "PageEnum_14", "tmc-mon-mobile");
            // Reuses resource key PageEnum_1 from mon_funddist_m, so the distribution sub page
            // shows the same caption as the main distribution page.
            case "mon_funddist_sub1_m":
                return ResManager.loadKDString("资金分布", "PageEnum_1", "tmc-mon-mobile");
            default:
                // Falls back to the raw form id as the caption. Every one of the 17 constants has
                // its own case, so no current constant reaches this branch.
                return formId;
        }
    }

    /**
     * Builds a new parameter on each call, so two showers made from the same constant never share
     * custom params or callbacks.
     */
    public MobileFormShowParameter create(){
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Floating);
        String caption = this.getCaption();
        // Skips the caption both when it is null and when it is empty. For example,
        // mon_index_select_card_m returns "" and gets no caption.
        if (StringUtils.isNotEmpty(caption)) {
            parameter.setCaption(caption);
        }
        return parameter;
    }

}
