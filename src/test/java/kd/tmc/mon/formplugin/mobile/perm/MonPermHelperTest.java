/*
 * Checks mobile card permissions. It removes two permission items from entry "1" of cards.json,
 * opens the card index page, clicks its images and reads the runner's output for "notify tip" and
 * "shown" lines. The nested DevCard extension records the map it is handed in a static field and
 * returns the static perm map in its place. The second half sets perm inside try and clears it in
 * finally, so the extension is inactive before and after.
 */
package kd.tmc.mon.formplugin.mobile.perm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.sdk.tmc.mon.extpoint.mobile.IMobileSecondaryDevCard;
import kd.tmc.mon.PageTestBase;

public class MonPermHelperTest extends PageTestBase {

    /** The extension registered for the tests; it acts only while {@code perm} is set. */
    public static class DevCard implements IMobileSecondaryDevCard {
        static Map<String, String> perm;
        static Map<String, String> given;

        @Override
        public Map<String, String> adjustCardPerm(Map<String, String> cardPerm) {
            // Keeps the incoming map so the test can check what the card permission map held
            // before the extension replaced it.
            given = cardPerm;
            return perm;
        }
    }

    /** Denied pages show the tip and do not open, subjects list the permitted cards; the extension's map replaces the map. */
    @Test
    public void deniedPagesAndExtension() {
        JSONObject data = data("cards.json");
        // The two denials below, for evaluationimage and billanalysis, depend on these two
        // removals from the items of entry "1".
        data.getJSONObject("perms").getJSONObject("1").getJSONArray("items").remove("2R6VOKO=9Z7I");
        data.getJSONObject("perms").getJSONObject("1").getJSONArray("items").remove("2R6T2PJFK=UZ");
        load(data);
        open("mon_index_card_m");
        String out = exec("click evaluationimage");
        assertTrue(out.contains("notify tip: 您没有权限，请联系管理员。"));
        // No "shown " line in the output means the page was not opened.
        assertFalse(out.contains("shown "));
        out = exec("click billanalysis");
        assertTrue(out.contains("notify tip: 您没有权限，请联系管理员。"));
        assertFalse(out.contains("shown "));
        out = exec("click stockimage");
        // With the items removed, the stock card's formIds param lists only two cards.
        assertTrue(out.contains("shown mon_stockanalysis_card (Floating) 资金存量分析 {orgview=8, orgIds=100, "
                + "formIds=mon_fundstock_card_m,mon_funddist_card_m}"));
        try {
            // Maps mon_evaluation_m to an item id other than the removed one; the page then opens,
            // so the extension's map decides, not the original.
            DevCard.perm = Collections.singletonMap("mon_evaluation_m", "2R6VOKO=D+RH");
            out = exec("click evaluationimage");
            // The extension still receives the original item id for mon_evaluation_m, even though
            // that item was removed from the permissions.
            assertEquals("2R6VOKO=9Z7I", DevCard.given.get("mon_evaluation_m"));
            assertTrue(out.contains("shown mon_evaluation_m"));
            assertFalse(out.contains("notify"));
            out = exec("click stockimage");
            // With the extension's map in force, formIds gains three more cards after the first
            // two.
            assertTrue(out.contains("formIds=mon_fundstock_card_m,mon_funddist_card_m,mon_composition_card,"
                    + "mon_concentration_card,mon_trend_card}"));
        } finally {
            // Reset so that tests run afterwards see the extension inactive.
            DevCard.perm = null;
        }
    }
}
