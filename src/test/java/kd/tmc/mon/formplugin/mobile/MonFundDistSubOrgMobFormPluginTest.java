package kd.tmc.mon.formplugin.mobile;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.mon.PageTestBase;

public class MonFundDistSubOrgMobFormPluginTest extends PageTestBase {

    /** The orgs, the bank's total and a row per org, percent of the positive total; a row opens the org's detail. */
    @Test
    public void bankOrgs() {
        JSONObject data = data("balances.json");
        load(data);
        String out = open("mon_funddistbyorg_m", "name", "工商银行", "bankMark", "1", "orgstr", "100,101");
        // Org names are joined with 、. 400/740 = 54.05%, 340/740 = 45.95%, largest first.
        assertTrue(out, out.contains("label labelap2 = 银行存款（万元）\n  label banklabel = 总部、华东\n  label totalamountlabel = 740.00\n"));
        assertTrue(out, out.contains("entry entryentity[0] {orgid=101, orgnametext=华东, amounttext=¥400.00, percenttext=54.05%, accountnum=1}\n"
                + "  entry entryentity[1] {orgid=100, orgnametext=总部, amounttext=¥340.00, percenttext=45.95%, accountnum=2}\n"));
        // Row 1 is org 100 after sorting.
        out = exec("row entryentity 1");
        assertTrue(out, out.contains("shown mon_stockdetail_m ") && out.contains("orgId=100, bankMark=1, name=工商银行}"));
        // Moves the fourth account-bank record to bank 4, so 招商银行 has an account in both orgs.
        data.getJSONObject("data").getJSONArray("bd_accountbanks").getJSONObject(3).put("bank", 4);
        load(data);
        out = open("mon_funddistbyorg_m", "name", "招商银行", "bankMark", "0", "orgstr", "100,101");
        // 400 - 11 = 389; the positive total 400 gives 华东 100.00% and the negative row 0.00%.
        assertTrue(out, out.contains("totalamountlabel = 389.00\n"));
        assertTrue(out, out.contains("[0] {orgid=101, orgnametext=华东, amounttext=¥400.00, percenttext=100.00%, accountnum=1}\n"
                + "  entry entryentity[1] {orgid=100, orgnametext=总部, amounttext=¥-11.00, percenttext=0.00%, accountnum=1}\n"));
    }
}
