/*
 * Groups card form ids into four analysis subjects, each with a localized caption. getFormIds
 * passes the subject's cards through MonPermHelper.checkPerm and joins those that pass with
 * commas, so the result depends on the current user and is an empty string when none pass.
 */
package kd.tmc.mon.formplugin.mobile.card;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.mon.formplugin.mobile.perm.MonPermHelper;

/**
 * 分析主题，卡片按卡片权限项的分组归入主题
 */
public enum SubjectEnum implements ISubject {

    STOCKANALYSIS("mon_fundstock_card_m", "mon_funddist_card_m", "mon_composition_card", "mon_concentration_card", "mon_trend_card"),

    TRAFFICANALYSIS("mon_fundtraffic_card_m", "mon_incexp_card", "mon_incexprank_card", "mon_trafficstructure_card", "mon_traffictrend_card"),

    RECBILLANALYSIS("mon_recbilldist_card", "mon_recbillexpire", "mon_recbilloverview_card"),

    PAYBILLANALYSIS("mon_paybilldist_card", "mon_paybillexpire", "mon_paybilloverview_card");

    /**
     * The order here is the order of ids in the joined string.
     */
    private final String[] cardFormIds;

    SubjectEnum(String... cardFormIds) {
        this.cardFormIds = cardFormIds;
    }

    @Override
    public String getCaption() {
        switch (this) {
            case STOCKANALYSIS:
                return ResManager.loadKDString("资金存量分析", "SubjectEnum_0", "tmc-mon-mobile");
            case TRAFFICANALYSIS:
                return ResManager.loadKDString("资金流量分析", "SubjectEnum_1", "tmc-mon-mobile");
            case RECBILLANALYSIS:
                return ResManager.loadKDString("应收分析", "SubjectEnum_2", "tmc-mon-mobile");
            // The default branch serves PAYBILLANALYSIS.
            default:
                return ResManager.loadKDString("应付分析", "SubjectEnum_3", "tmc-mon-mobile");
        }
    }

    @Override
    public String getFormIds() {
        // For example, if only the first two STOCKANALYSIS cards pass, the result is
        // "mon_fundstock_card_m,mon_funddist_card_m".
        return Stream.of(cardFormIds).filter(MonPermHelper::checkPerm).collect(Collectors.joining(","));
    }
}
