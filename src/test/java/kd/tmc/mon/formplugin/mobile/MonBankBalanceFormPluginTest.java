package kd.tmc.mon.formplugin.mobile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.tmc.mon.PageTestBase;

public class MonBankBalanceFormPluginTest extends PageTestBase {

    /** Connected accounts' latest balances in the currency, largest first; filters, F7, update, no data. */
    @Test
    public void bankBalance() {
        // Kept so later steps can change it and load it again.
        JSONObject data = data("balances.json");
        load(data);
        String out = open("mon_bankbalance_m");
        String row14 = "entry entryentity[0] {accountnumber=N14, bankname=工行杭州, orgname=华东, amount=¥4,000,000.00, "
                + "availableamount=¥3,500,000.00, date=" + LocalDate.now().minusDays(1) + " 09:00:00";
        assertTrue(out, out.contains("field bankaccountf7 = [11 A11, 12 A12, 14 A14, 15 A15]"));
        // Currency 1 is selected at first, so account 12 is left out. Rows go largest first:
        // 4,000,000, then 3,000,000.
        assertTrue(out, out.contains(row14));
        assertTrue(out, out.contains("[1] {accountnumber=N11, bankname=工行上海, orgname=总部, amount=¥3,000,000.00, availableamount=¥2,900,000.00"));
        // A negative balance is kept and sorts last, with available amount 0.
        assertTrue(out, out.contains("[2] {accountnumber=N15, bankname=招商银行, orgname=总部, amount=¥-110,000.00, availableamount=¥0.00"));
        assertFalse(out, out.contains("entryentity[3]"));
        out = exec("f7 bankaccountf7");
        assertTrue(out, out.contains("f7 bankaccountf7: 11 A11, 12 A12, 14 A14, 15 A15\n"));

        // Currency 2 leaves only the dollar account. Currency 3 has no balance, so the empty label
        // shows and entryfp is hidden.
        out = exec("set currencyf7 2");
        assertTrue(out, out.contains("[0] {accountnumber=N12, bankname=花旗银行, orgname=总部, amount=$100,000.00, availableamount=$90,000.00"));
        assertFalse(out, out.contains("entryentity[1]"));
        out = exec("set currencyf7 3");
        assertTrue(out, out.contains("label defaultlabel = 暂无数据") && out.contains("hidden entryfp"));
        // Currency 1 is restored first because the filters combine.
        exec("set currencyf7 1");
        out = exec("set bankaccountf7 11,15");
        assertTrue(out, out.contains("[0] {accountnumber=N11") && out.contains("[1] {accountnumber=N15"));
        assertFalse(out, out.contains("entryentity[2]"));

        // Org 101 narrows both the F7 options and the rows to account 14.
        out = exec("set orgf7 101");
        assertTrue(out, out.contains("field bankaccountf7 = [14 A14]") && out.contains(row14));
        assertFalse(out, out.contains("entryentity[1]"));
        // A newer balance for account 14 dated today. The store changes, but the page shows it
        // only after update.
        data.getJSONObject("data").getJSONArray("bei_bankbalance").add(JSON.parseObject("{\"id\": 9, \"company\": 101, "
                + "\"accountbank\": 14, \"currency\": 1, \"amount\": 4200000, \"valibalance\": 4100000, \"bizdate\": \"today\", "
                + "\"modifytime\": \"today 08:00:00\"}"));
        load(data);
        // Update works on the selected row, N14.
        exec("row entryentity 0");
        out = exec("click updatebtn");
        assertTrue(out, out.contains("notify success: 执行操作成功。"));
        assertTrue(out, out.contains("[0] {accountnumber=N14, bankname=工行杭州, orgname=华东, amount=¥4,200,000.00, "
                + "availableamount=¥4,100,000.00, date=" + LocalDate.now() + " 08:00:00"));

        // A schedule exists only for account 11, so updating account 14 fails, and no success
        // notice is given.
        data.getJSONObject("data").put("am_acctbank_schedule", JSON.parseArray("[{\"id\": 11}]"));
        load(data);
        out = exec("click updatebtn");
        assertTrue(out, out.contains("notify error: 执行操作失败,错误信息:downcurrentbalance: no record 14。"));
        assertFalse(out, out.contains("notify success"));
    }
}
