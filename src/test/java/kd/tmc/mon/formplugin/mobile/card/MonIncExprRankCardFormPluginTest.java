/*
 * Tests the rank card, which lists the top three payments or receipts by converted amount, and
 * then by time, with date, amount, org and purpose. Hidden fields carry each row's id and entity
 * so that a click on a row opens its journal detail. The more label and the sum label open the
 * full ranking page and the evaluation page on the tab that matches the direction. A yzj share
 * sends the top payment as a converted amount.
 */
package kd.tmc.mon.formplugin.mobile.card;

import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.mon.PageTestBase;

public class MonIncExprRankCardFormPluginTest extends PageTestBase {

    /** Top three payments by converted amount then time, the top one shared converted; receipts; rows, more and sum open their pages. */
    @Test
    public void topThreeRank() {
        JSONObject data = data("cards.json");
        // An app id is set so that the share below builds its content instead of only showing a
        // tip.
        data.getJSONObject("params").put("yzjappid", "app1");
        load(data);
        String out = open("mon_incexprank_card", "orgview", "8", "orgIds", "100");
        // The expected date is the first of the current month in yyyy.MM.dd form.
        String day = new SimpleDateFormat("yyyy.MM").format(new Date()) + ".01";
        // $4.00 ranks above ¥20.00, so ranking uses converted amounts, not the raw numbers.
        assertTrue(out.contains("label datelabel0 = " + day + "\n  label amountlabel0 = $4.00\n"
                + "  label outorglabel0 = 组织：总部\n  label uselabel0 = 用途：采购\n"));
        // A journal without a purpose shows 未标明用途.
        assertTrue(out.contains("label amountlabel1 = ¥20.00\n  label outorglabel1 = 组织：华东\n  label uselabel1 = 用途：未标明用途\n"));
        // The hidden ids come in rank order (4, 5, 3) and tell a row click which record to open.
        assertTrue(out.contains("field idtext0 = 4\n  field entityname0 = cas_bankjournal\n  field idtext1 = 5\n"
                + "  field entityname1 = cas_bankjournal\n  field idtext2 = 3\n"));
        exec("custom cc_icon_popover PlatformInfo {\"platformId\":\"yzj\"}");
        out = exec("custom cc_icon_popover click {\"id\":\"SHARE\"}");
        // The top payment of $4.00 is shared as 28.00 ten-thousand yuan, a factor of 7.
        assertTrue(out, out.contains("\\n流出金额：28.00万元,"));

        out = exec("click rankfp0");
        // Row 0 opens the detail of journal 4, with the card's org parameters passed along.
        assertTrue(out.contains("shown mon_fundtraffic_journal_m (Floating) 交易详情 {orgview=8, orgIds=100, tradeDetailId=4, entityName=cas_bankjournal}"));
        out = exec("click morelabel");
        assertTrue(out.contains("shown mon_fundrank_m (Floating) 资金流量排行 {orgview=8, orgIds=100, tabKey=outrank,"));
        out = exec("click sumlabel");
        // For payments the sum label opens the supplier tab.
        assertTrue(out.contains("shown mon_evaluation_m (Floating) 客商评价 {tabKey=suppliertab,"));

        out = exec("click inrankbtn");
        assertTrue(out.contains("label amountlabel0 = ¥30.00\n"));
        assertTrue(out.contains("label amountlabel1 = $1.00\n"));
        // Receipts give only two rows, so the third row panel is hidden.
        assertTrue(out.contains("hidden rankfp2\n"));
        out = exec("click sumlabel");
        // For receipts the sum label opens the customer tab.
        assertTrue(out.contains("shown mon_evaluation_m (Floating) 客商评价 {tabKey=customertab,"));
    }
}
