package kd.tmc.mon.formplugin.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.format.DateTimeFormatter;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.AbstractFormView;

public class MonFundTrafficMobFormPluginTest extends FlowsTestBase {

    private static final DateTimeFormatter MONTHLY = DateTimeFormatter.ofPattern("yyyy.MM");

    private String open() {
        return open("mon_fundtraffic_m", "orgIds", "104", "dateRange", range("custom", "自定义", MONTH.minusMonths(1), TODAY));
    }

    /**
     * The width the page wrote into the control's metadata.
     */
    private Object width(String key) {
        return ((AbstractFormView) runner.current()).getControlMetadata().get(key).get("w");
    }

    /** In and out by month, totals and ratio bar over the orgs' open accounts; the account F7 and filter. */
    @Test
    public void months() {
        String out = open();
        // In 11.00, out 2.00 (万元), over the open accounts 1041 and 1042.
        assertTrue(out, out.contains("label incamountlabel = 11.00\n  label expcountlabel = 支出(万元)\n  label expamountlabel = 2.00\n"));
        // Newest month first; a month without outflow prints 支出(0笔) and -0.00.
        assertEquals("entry entryentity[0] {datetext=" + MONTH.format(MONTHLY) + ", incounttext=收入(2笔), outcounttext=支出(0笔), "
                + "inamttext=+11.00, outamttext=-0.00}\nentry entryentity[1] {datetext=" + MONTH.minusMonths(1).format(MONTHLY)
                + ", incounttext=收入(0笔), outcounttext=支出(1笔), inamttext=+0.00, outamttext=-2.00}", lines(out, "entry"));
        // Ratio bar: 11/13 = 84.62% and 2/13 = 15.38%, printed to four places.
        assertEquals("{zh_CN=84.6200%} {zh_CN=15.3800%}", width("incomepartflex") + " " + width("expensepartflex"));
        assertTrue(out, out.contains("field bankaccountf7 = [1041 甲户, 1042 乙户]\n"));
        assertTrue(exec("f7 bankaccountf7").contains("f7 bankaccountf7: 1041 甲户, 1042 乙户\n"));

        // Account 1042 alone has 3.00 in and nothing out, so the divider is hidden.
        out = exec("set bankaccountf7 1042");
        assertEquals("entry entryentity[0] {datetext=" + MONTH.format(MONTHLY) + ", incounttext=收入(1笔), outcounttext=支出(0笔), "
                + "inamttext=+3.00, outamttext=-0.00}", lines(out, "entry"));
        assertTrue(out, out.contains("incamountlabel = 3.00\n  label expcountlabel = 支出(万元)\n  label expamountlabel = 0.00\n"
                + "  hidden defaultpicturefp, flex_divide\n"));
    }

    /** The condition returned by the screening page reloads the page; a month row and the totals open the details. */
    @Test
    public void screenThenDetails() {
        open();
        String out = exec("click screen_panel");
        // The screening page gets the current range as its default condition.
        assertTrue(out, out.contains("shown mon_screeningcondition_m (Modal) {default_screen_condition_parameter={\"dateRange\":{"));
        exec("open");
        // A minimum of 50000 keeps only the 80000 receipt: 8.00 万元.
        exec("set amountstart 50000");
        out = exec("click confirm");
        assertEquals("entry entryentity[0] {datetext=" + MONTH.format(MONTHLY) + ", incounttext=收入(1笔), outcounttext=支出(0笔), "
                + "inamttext=+8.00, outamttext=-0.00}", lines(out, "entry"));

        exec("row entryentity 0");
        // A month row passes all accounts, not only a filtered one.
        assertEquals("1041,1042", lastShown().getCustomParam("accountBankIds"));
        JSONObject condition = JSON.parseObject((String) lastShown().getCustomParam("screen_condition_parameter"));
        assertEquals(50000, condition.getIntValue("amountStart"));
        // The range shrinks to that month and has no spanType or spanDesc, because fastjson leaves
        // out null values.
        assertEquals(JSON.parseObject(range(null, null, MONTH, MONTH.plusMonths(1).minusDays(1))), condition.getJSONObject("dateRange"));
        exec("click totalfp");
        condition = JSON.parseObject((String) lastShown().getCustomParam("screen_condition_parameter"));
        // The totals pass the page's whole range unchanged.
        assertEquals(JSON.parseObject(range("custom", "自定义", MONTH.minusMonths(1), TODAY)), condition.getJSONObject("dateRange"));
        out = exec("open");
        // The amount condition carries over: only 6401 reaches 50000.
        assertTrue(out, out.contains("label counttext = 1\n") && out.contains("[0] {id=6401,"));
    }
}
