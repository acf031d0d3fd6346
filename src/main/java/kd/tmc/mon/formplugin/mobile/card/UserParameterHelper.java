/*
 * Reads and writes the current user's home-page card list as a user custom parameter stored under
 * the index card form id with the key cache_index_cards.
 */
package kd.tmc.mon.formplugin.mobile.card;

import kd.bos.context.RequestContext;
import kd.bos.data.ParameterHelper;
import kd.tmc.mon.formplugin.mobile.manager.page.PageEnum;

/**
 * 首页卡片的用户参数
 */
public class UserParameterHelper {

    private static final String KEY_CUSTOM_CARD = "cache_index_cards";

    /**
     * 用户放到首页的卡片表单标识，逗号分隔；未保存过时为 null
     */
    public static String getCustomCard() {
        // The user comes from the request context, so each user has a separate list.
        long currUserId = RequestContext.get().getCurrUserId();
        return ParameterHelper.getUserCustParameter(currUserId, PageEnum.mon_index_card_m.getFormId(), KEY_CUSTOM_CARD);
    }

    public static void saveCustomCard(String formIds) {
        long currUserId = RequestContext.get().getCurrUserId();
        // Saving replaces any list stored before for this user under the same form id and key.
        ParameterHelper.saveUserCustParameter(currUserId, PageEnum.mon_index_card_m.getFormId(), KEY_CUSTOM_CARD, formIds);
    }
}
