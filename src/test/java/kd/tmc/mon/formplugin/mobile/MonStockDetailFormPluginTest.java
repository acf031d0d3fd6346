/*
 * Tests the mobile stock-detail page for one bank category and for a list of orgs and accounts.
 * The page shows a total in ten-thousand units (万元) and one row per account. The test reloads the
 * stubbed data between steps to change balances, add a blocking schedule record and switch
 * filters, and checks the total and rows after each step. Its last part follows the amount link
 * into the fund-traffic page and checks the date range that is passed along.
 */
package kd.tmc.mon.formplugin.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.tmc.mon.PageTestBase;

public class MonStockDetailFormPluginTest extends PageTestBase {

    /** Org, unit, total and rows of a bank category; update; filters; acctrange preset; the amount link. */
    @Test
    public void stockDetail() {
        JSONObject data = data("balances.json");
        load(data);
        // The page opens for org 100 and bank mark 1, with the display name passed in.
        String out = open("mon_stockdetail_m", "orgId", "100", "bankMark", "1", "name", "工商银行");
        // The total is in units of ten thousand: rows of 3,000,000 and 400,000 add up to
        // 3,400,000, which shows as ¥340.00.
        assertTrue(out, out.contains("label orgname = 总部\n  label unitname = 万元\n  label totalamount = ¥340.00\n"));
        assertTrue(out, out.contains("entry entryentity[0] {accountnumber=N11, bankname=工行上海, amount=¥3,000,000.00, "
                + "availableamount=¥2,900,000.00, date=" + LocalDate.now().minusDays(1) + " 10:00:00, bankaccount_id=11, "
                + "org_id=100, currency_id=1, entitynumber=bei_bankbalance}\n  entry entryentity[1] {accountnumber=N13, "
                + "bankname=工行杭州, amount=¥400,000.00, availableamount=¥400,000.00"));
        exec("row entryentity 0");
        // With acctrange set to BANK and a balance for account 11 dated today, an update should
        // take the newer 3,300,000.
        data.getJSONObject("params").put("acctrange", "BANK");
        data.getJSONObject("data").getJSONArray("bei_bankbalance").add(JSON.parseObject("{\"id\": 9, \"company\": 100, "
                + "\"accountbank\": 11, \"currency\": 1, \"amount\": 3300000, \"valibalance\": 3200000, \"bizdate\": \"today\"}"));
        load(data);
        out = exec("click updatebtn");
        // The new balance replaces the old one rather than adding to it: 3,300,000 + 400,000 =
        // 3,700,000, which shows as ¥370.00.
        assertTrue(out, out.contains("notify success: 执行操作成功。") && out.contains("totalamount = ¥370.00"));
        assertTrue(out, out.contains("[0] {accountnumber=N11, bankname=工行上海, amount=¥3,300,000.00, availableamount=¥3,200,000.00"));
        // A schedule record is added and the data reloaded, so the next update must fail and
        // report account 11.
        data.getJSONObject("data").put("am_acctbank_schedule", JSON.parseArray("[{\"id\": 12}]"));
        load(data);
        out = exec("click updatebtn");
        assertTrue(out, out.contains("notify error: 执行操作失败,错误信息:downcurrentbalance: no record 11。") && !out.contains("notify success"));
        out = exec("set accounttype 2");
        // Account type 2 leaves only N13, and 400,000 shows as ¥40.00.
        assertTrue(out, out.contains("totalamount = ¥40.00") && out.contains("[0] {accountnumber=N13"));
        assertFalse(out, out.contains("entryentity[1]"));
        out = exec("set currencyf7 2");
        // Currency 2 matches no rows, so the total is $0.00, the empty label shows and the entry
        // panel is hidden.
        assertTrue(out, out.contains("totalamount = $0.00\n  label defaultlabel = 暂无数据\n  hidden entryfp\n"));

        out = open("mon_stockdetail_m", "orgId", "100", "bankMark", "1", "name", "工商银行");
        // On reopening, the account type is back at 1, and only N11 at 3,300,000 is counted,
        // giving ¥330.00.
        assertTrue(out, out.contains("field accounttype = 1") && out.contains("totalamount = ¥330.00"));
        assertFalse(out, out.contains("entryentity[1]"));
        exec("row entryentity 0");
        // The amount link opens fund traffic for account 11 over the last seven days up to today.
        exec("link entryentity amount 0");
        FormShowParameter shown = ((AbstractFormView) runner.current()).getShownForms().get(0);
        assertEquals("mon_fundtraffic_m", shown.getFormId());
        assertEquals("11", shown.getCustomParam("accountId"));
        JSONObject range = JSON.parseObject((String) shown.getCustomParam("dateRange"));
        assertEquals(day(-7), range.getDate("startDate"));
        assertEquals(day(0), range.getDate("endDate"));

        // In the multi-org mode the org names are joined with 、. Together with N11's 330.00, the
        // total of 730.00 leaves 400.00 for N14, which is listed first.
        out = open("mon_stockdetail_m", "parenttype", "funddistbank", "orgstr", "100,101", "accountstr", "11,14");
        assertTrue(out, out.contains("label orgname = 总部、华东\n  label unitname = 万元\n  label totalamount = ¥730.00\n"));
        assertTrue(out, out.contains("[0] {accountnumber=N14") && out.contains("[1] {accountnumber=N11, bankname=工行上海, amount=¥3,300,000.00"));
    }

    /**
     * Returns midnight, in the system zone, of today shifted by days; day(-7) is midnight seven
     * days ago, which matches the Date that fastjson parses from the range.
     */
    private static Date day(int days) {
        return Date.from(LocalDate.now().plusDays(days).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
