package kd.tmc.mon.formplugin.mobile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.mon.PageTestBase;

public class MonBankCostRenewTimeFormPluginTest extends PageTestBase {

    /** Each bank's last renew time, newest first; bank-enterprise data only from the home page; empty state. */
    @Test
    public void renewTime() {
        JSONObject data = data("balances.json");
        load(data);
        // Every renew time is yesterday; the trailing blank joins the time of day.
        String day = LocalDate.now().minusDays(1) + " ";
        // Opened from the home page, only bank-enterprise data counts, so 工行杭州 shows 09:00.
        String out = open("mon_bankcost_renewtime_m", "sourcePage", "mon_index_card_m");
        assertTrue(out, out.contains("entry entryentity[0] {sequence=1, finorgname=花旗银行, renewtime=" + day + "12:00:00}\n"
                + "  entry entryentity[1] {sequence=2, finorgname=工行上海, renewtime=" + day + "10:00:00}\n"
                + "  entry entryentity[2] {sequence=3, finorgname=工行杭州, renewtime=" + day + "09:00:00}\n"
                + "  entry entryentity[3] {sequence=4, finorgname=招商银行, renewtime=" + day + "07:00:00}\n"));
        assertFalse(out, out.contains("entryentity[4]"));
        // Without sourcePage, the other source's 11:00 for 工行杭州 is newer, so it moves to second.
        out = open("mon_bankcost_renewtime_m");
        assertTrue(out, out.contains("[1] {sequence=2, finorgname=工行杭州, renewtime=" + day + "11:00:00}\n"
                + "  entry entryentity[2] {sequence=3, finorgname=工行上海, renewtime=" + day + "10:00:00}\n"));
        assertTrue(out, out.contains("hidden emptyflex"));

        // With both balance tables gone, the list is hidden and has no rows.
        data.getJSONObject("data").remove("bei_bankbalance");
        data.getJSONObject("data").remove("cas_bankbalance");
        load(data);
        out = open("mon_bankcost_renewtime_m");
        assertTrue(out, out.contains("hidden entryentity") && !out.contains("entry entryentity"));
    }
}
