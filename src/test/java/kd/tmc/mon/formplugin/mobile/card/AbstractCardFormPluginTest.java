/*
 * Tests the behaviour shared by the mobile cards: the popover menu, sharing, moving a card onto or
 * off the home page, and the messages for a missing exchange rate or missing data. Each test loads
 * cards.json, sometimes altered, and opens either the index page, which embeds cards, or a card on
 * its own. Menu commands are sent to a card's popover, and the rendered output, the saved card
 * list, the log store and the share-filter table are then checked.
 */
package kd.tmc.mon.formplugin.mobile.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Store;
import kd.tmc.mon.PageTestBase;

public class AbstractCardFormPluginTest extends PageTestBase {

    /**
     * Prefix that sends a command to the popover of the distribution card embedded in the index
     * page.
     */
    private static final String MENU = "custom mon_funddist_card_m/cc_icon_popover ";

    /** The menu on yzj, share without an app id, remove from the home page. */
    @Test
    public void menuAndRemove() {
        load(data("cards.json"));
        open("mon_index_card_m");
        // The menu is built from the platform info sent by the client; platform yzj gets both
        // share and remove.
        String out = exec(MENU + "PlatformInfo {\"platformId\":\"yzj\"}");
        assertTrue(out.contains("menus=[{id=SHARE, name=分享, customer_params=cp}, {id=CARD_MANAGER, name=移出首页, customer_params=REMOVE}]"));
        out = exec(MENU + "click {\"id\":\"SHARE\"}");
        assertTrue(out.contains("notify tip: 请先联系管理员完成云之家相关参数配置。"));
        // Without an app id the share only shows a tip and never sends the share command.
        assertFalse(out.contains("callYZJApi"));

        out = exec(MENU + "click {\"id\":\"CARD_MANAGER\",\"customer_params\":\"REMOVE\"}");
        assertTrue(out.contains("notify success: 已从首页移出。"));
        // Removing drops mon_funddist_card_m from the saved list and keeps the order of the other
        // two default cards.
        assertEquals("mon_fundstock_card_m,mon_fundtraffic_card_m", UserParameterHelper.getCustomCard());
        // The index page re-renders at once, without the removed card.
        assertTrue(out.contains("card mon_fundtraffic_card_m"));
        assertFalse(out.contains("card mon_funddist_card_m"));
    }

    /** Share with an app id (command, log, share filter, URL); a card page not on the home page is added. */
    @Test
    public void shareAndAdd() {
        JSONObject data = data("cards.json");
        // With an app id configured, the share goes on to build and send the command.
        data.getJSONObject("params").put("yzjappid", "app1");
        load(data);
        open("mon_index_card_m");
        String out = exec(MENU + "click {\"id\":\"SHARE\"}");
        assertTrue(out.contains("command callYZJApi [{args={"));
        assertTrue(out.contains("appId=app1"));
        assertTrue(out.contains("title=资金分布"));
        // The content lists the amount per company in ten-thousand units.
        assertTrue(out.contains("content=华东：600.00万元"));
        assertTrue(out.contains("webpageUrl=http://localhost:8080/ierp/integration/yzjShareOpen.do?formId=mon_share_card_m"
                + "&mb_formId=mon_share_card_m&src=MON&accountId=1001&formIds=mon_funddist_card_m&userId=1&shareFilterId=1,"));
        assertTrue(out.contains("method=share}]"));
        // Each share writes exactly one log entry.
        assertEquals(1, Store.logs().size());
        assertTrue(Store.logs().get(0).toString().contains("资金分布卡片分享"));
        DynamicObjectCollection filters = QueryServiceHelper.query("mon_sharefilter", "id,tag,filter", new QFilter[0]);
        assertEquals(1, filters.size());
        assertEquals("yzj_share", filters.get(0).getString("tag"));
        // The share filter stores the org ids of the page being shared, tagged for yzj sharing.
        assertEquals("{\"orgIds\":\"100,101\"}", filters.get(0).getString("filter"));

        // The composition card opened on its own is not in the saved list, so its menu offers ADD.
        open("mon_composition_card", "orgview", "8", "orgIds", "100");
        out = exec("custom cc_icon_popover PlatformInfo {}");
        assertTrue(out.contains("menus=[{id=CARD_MANAGER, name=放到首页, customer_params=ADD}]"));
        out = exec("custom cc_icon_popover click {\"id\":\"CARD_MANAGER\",\"customer_params\":\"ADD\"}");
        assertTrue(out.contains("notify success: 已添加到首页。"));
        // After the add the menu flips to REMOVE, and the card is appended to the end of the saved
        // list.
        assertTrue(out.contains("menus=[{id=CARD_MANAGER, name=移出首页, customer_params=REMOVE}]"));
        assertEquals("mon_fundstock_card_m,mon_fundtraffic_card_m,mon_funddist_card_m,mon_composition_card",
                UserParameterHelper.getCustomCard());
    }

    /** Each card without a rate shows 请维护汇率 and the error naming table and currency; without data 暂无数据. */
    @Test
    public void noRateAndNoData() {
        JSONObject data = data("cards.json");
        // Removing every exchange rate leaves the dollar amounts in the data without a conversion.
        data.getJSONObject("data").remove("bd_exrate");
        load(data);
        for (String card : new String[]{"mon_fundtraffic_card_m", "mon_funddist_card_m", "mon_composition_card", "mon_incexprank_card"}) {
            String out = open(card, "orgview", "8", "orgIds", "100");
            assertTrue(card, out.contains("label defaultlabel = 请维护汇率\n"));
            // Each card shows 请维护汇率 and an error naming the rate table and the dollar to renminbi
            // pair.
            assertTrue(card, out.contains("notify error: 请在汇率表中维护美元到人民币的汇率。\n"));
        }
        data.getJSONObject("data").remove("cas_bankbalance");
        data.getJSONObject("data").remove("cas_bankjournal");
        load(data);
        // With balances and journals removed, the three cards listed show 暂无数据 instead.
        for (String card : new String[]{"mon_funddist_card_m", "mon_composition_card", "mon_incexprank_card"}) {
            assertTrue(card, open(card, "orgview", "8", "orgIds", "100").contains("label defaultlabel = 暂无数据\n"));
        }
    }
}
