/*
 * Tests the mobile home page, which takes the orgs from the org fields and embeds the cards saved
 * in the user's custom-card list. If no list is saved, a default list is written. A stored list is
 * cleaned of ids that are not cards and of cards the user may not see. A page that cannot be built
 * shows an error page instead of the cards.
 */
package kd.tmc.mon.formplugin.mobile.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.mon.PageTestBase;

public class MonIndexCardFormPluginTest extends PageTestBase {

    /** Default cards with the orgs, orgs change, an icon, the card setting closed with refresh. */
    @Test
    public void homeShowsCards() {
        load(data("cards.json"));
        String out = open("mon_index_card_m");
        assertTrue(out.contains("data orgcustomcontrol = 总部\n  field orgview = 8 资金视图\n  field orgf7 = [100 总部]"));
        // With no saved list, the default of three cards is written to the user parameter.
        assertEquals("mon_fundstock_card_m,mon_fundtraffic_card_m,mon_funddist_card_m", UserParameterHelper.getCustomCard());
        // Each embedded card is opened in a container with the org view and org ids of the page.
        assertTrue(out.contains("shown mon_fundstock_card_m (InContainer) {orgview=8, orgIds=100}"));
        assertTrue(out.contains("card mon_fundtraffic_card_m"));
        assertTrue(out.contains("资金分布: 华东=600, 总部=570\n"));

        out = exec("set orgf7 101");
        assertTrue(out.contains("data orgcustomcontrol = 华东"));
        // Changing the org reopens the cards for org 101 only.
        assertTrue(out.contains("shown mon_fundstock_card_m (InContainer) {orgview=8, orgIds=101}"));
        assertTrue(out.contains("资金分布: 华东=600\n"));

        out = exec("click finevaluationimage");
        assertTrue(out.contains("shown mon_finevaluation_m (Floating) 金融机构评价 {orgview=8, orgIds=101}"));

        exec("click customcard");
        exec("open");
        // The setting page is still open when the list is saved, so closing it with refresh
        // reloads the cards from the new list.
        UserParameterHelper.saveCustomCard("mon_incexprank_card");
        out = exec("close refresh");
        assertTrue(out.contains("card mon_incexprank_card"));
        assertFalse(out.contains("card mon_funddist_card_m"));
        assertFalse(out.contains("card mon_fundtraffic_card_m"));
    }

    /** The saved list: ids no longer cards and denied cards dropped, an empty list kept; no base currency: error page. */
    @Test
    public void savedCardsAndNoCurrency() {
        JSONObject data = data("cards.json");
        // Removing this permission entry for user 1 denies mon_fundtraffic_card_m.
        data.getJSONObject("perms").getJSONObject("1").getJSONArray("items").remove("2R6VOKO=D+RB");
        load(data);
        UserParameterHelper.saveCustomCard("mon_gone_card,mon_fundtraffic_card_m,mon_incexprank_card");
        String out = open("mon_index_card_m");
        // An unknown id and a denied card are dropped, and the cleaned list is written back.
        assertEquals("mon_incexprank_card", UserParameterHelper.getCustomCard());
        assertTrue(out.contains("card mon_incexprank_card"));
        assertFalse(out.contains("card mon_fundtraffic_card_m"));
        assertFalse(out.contains("shown mon_gone_card"));

        UserParameterHelper.saveCustomCard("");
        out = open("mon_index_card_m");
        // An empty saved list stays empty instead of falling back to the defaults, so no cards are
        // shown.
        assertEquals("", UserParameterHelper.getCustomCard());
        assertFalse(out.contains("card "));

        data.getJSONObject("data").remove("bd_accountingsys_base");
        load(data);
        out = open("mon_index_card_m");
        // Without a base currency the home page is replaced by an error page asking for the base
        // currency to be set.
        assertTrue(out.contains("shown mon_error_m (ReplaceHomePage) 资金洞察 {msg=组织未设置本位币，请先在会计核算体系中维护。}"));
        assertFalse(out.contains("card "));
        // On this path no card list is saved.
        assertNull(UserParameterHelper.getCustomCard());
    }
}
