package kd.tmc.mon.formplugin.mobile;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.url.UrlService;
import kd.tmc.mon.PageTestBase;

public class MonFundDistSub1MobFormPluginTest extends PageTestBase {

    /** The org's total and a row per bank category or bank, percent of the positive total; a row opens the detail. */
    @Test
    public void orgBanks() {
        load(data("balances.json"));
        String out = open("mon_funddist_sub1_m", "id", "100");
        // Total 400 = 340 + 71 - 11. Percents are of the positive 411: 340/411 = 82.73%, 71/411 =
        // 17.27%.
        assertTrue(out, out.contains("label labelap2 = 银行存款（万元）\n  label orglabel = 总部\n  label totalamountlabel = 400.00\n"));
        // The bankmark 1 row's icon gets the domain context URL in front; bankmark 0 icons stay as
        // stored.
        assertTrue(out, out.contains("entry entryentity[0] {banktypenametext=工商银行, amounttext=340.00, percenttext=82.73%, "
                + "bankmarktext=1, icon_bank=" + UrlService.getDomainContextUrl() + "/icbc.png, accountnum=2}\n"
                + "  entry entryentity[1] {banktypenametext=花旗银行, amounttext=71.00, percenttext=17.27%, "
                + "bankmarktext=0, icon_bank=http://img/citi.png, accountnum=1}\n"
                + "  entry entryentity[2] {banktypenametext=招商银行, amounttext=-11.00, percenttext=0.00%, "
                + "bankmarktext=0, icon_bank=http://img/cmb.png, accountnum=1}\n"));
        out = exec("row entryentity 0");
        // The row passes org, bank mark and name to the detail.
        assertTrue(out, out.contains("shown mon_stockdetail_m ") && out.contains("orgId=100, bankMark=1, name=工商银行}"));
    }

    /** A balance in a currency without a rate: "请维护汇率" and the message naming the table and currencies. */
    @Test
    public void missingRate() {
        JSONObject data = data("balances.json");
        // Currency 3 on org 101 has no rate: the total is 0.00, the list is hidden, and the error
        // names the table.
        data.getJSONObject("data").getJSONArray("bei_bankbalance").add(JSON.parseObject("{\"id\": 9, \"company\": 101, "
                + "\"accountbank\": 14, \"currency\": 3, \"amount\": 5, \"bizdate\": \"today-1\"}"));
        load(data);
        String out = open("mon_funddist_sub1_m", "id", "101");
        assertTrue(out, out.contains("label totalamountlabel = 0.00\n  label defaultlabel = 请维护汇率\n"));
        assertTrue(out, out.contains("hidden entryentity") && out.contains("notify error: 请在基准表中维护日元到人民币的汇率。"));
    }
}
