/*
 * Lists the cards that can be placed on the home page, each tied to a card form id and a localized
 * caption. toSet collects the form ids in declaration order into a LinkedHashSet, giving callers a
 * fixed order without duplicates.
 */
package kd.tmc.mon.formplugin.mobile.card;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;

/**
 * 首页可放置的卡片
 */
public enum CardEnum {

    FUND_STOCK("mon_fundstock_card_m"),

    FUND_TRAFFIC("mon_fundtraffic_card_m"),

    FUND_DIST("mon_funddist_card_m"),

    FUND_COMPOSITION("mon_composition_card"),

    FUND_INC_EXP_RANK("mon_incexprank_card");

    private final String formId;

    CardEnum(String formId) {
        this.formId = formId;
    }

    public String getCaption() {
        // The default branch serves FUND_INC_EXP_RANK; a constant added without its own case would
        // also get this caption.
        switch (this) {
            case FUND_STOCK:
                return ResManager.loadKDString("资金存量", "CardEnum_0", "tmc-mon-mobile");
            case FUND_TRAFFIC:
                return ResManager.loadKDString("资金流量", "CardEnum_1", "tmc-mon-mobile");
            case FUND_DIST:
                return ResManager.loadKDString("资金分布", "CardEnum_2", "tmc-mon-mobile");
            case FUND_COMPOSITION:
                return ResManager.loadKDString("银行存款账户分布", "CardEnum_3", "tmc-mon-mobile");
            default:
                return ResManager.loadKDString("资金流量排行", "CardEnum_4", "tmc-mon-mobile");
        }
    }

    /**
     * 全部卡片的表单标识
     */
    public static Set<String> toSet() {
        // LinkedHashSet keeps declaration order, so the first id is always the fund stock card.
        Set<String> formIds = new LinkedHashSet<>();
        for (CardEnum card : values()) {
            formIds.add(card.formId);
        }
        return formIds;
    }
}
