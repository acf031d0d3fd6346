package kd.tmc.mon.formplugin.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MonEvaluationFormPluginTest extends FlowsTestBase {

    /**
     * Top three places: name, percent and amount for each.
     */
    private static final String[] PODIUM = {"firstnamelabel", "firstpercentlabel", "firstamountlabel", "secondnamelabel",
        "secondpercentlabel", "secondamountlabel", "thirdnamelabel", "thirdpercentlabel", "thirdamountlabel"};

    /** Customers by receipts in the month; a missing rate; orgs; the date range returned by the selector. */
    @Test
    public void customers() {
        open("mon_evaluation_m", "orgIds", "101");
        String out = exec("tab customertab");
        // Total 60: 30/60 = 50.00%, 14/60 = 23.33%, 10/60 = 16.67%, and 丁 6/60 = 10.00%.
        assertEquals("甲 50.00% 30.00 乙 23.33% 14.00 丙 16.67% 10.00", texts(PODIUM));
        // From the fourth place on, rows go to the list, numbered from 4.
        assertEquals("entry evaluationentry[0] {indexdata=4, namedata=丁, amountdata=6.00, percentdata=10.00%}", lines(out, "entry"));

        // Org 106 lacks a rate: the podium and the list are hidden, and the error names the table
        // and the currencies.
        out = exec("set orgf7 106");
        assertTrue(out, out.contains("label defaultlabel = 请维护汇率") && out.contains("hidden podiumfp, listfp\n"));
        assertTrue(out, out.contains("notify error: 请在汇率表中维护欧元到人民币的汇率。"));

        exec("set orgf7 101");
        out = exec("click date_range_panel");
        // The selector gets the current range; the page starts on curmonth.
        assertTrue(out, out.contains("shown mon_m_daterange_select (Modal) {dateRange={") && out.contains("\"spanType\":\"curmonth\""));
        exec("open");
        // Last month 丙 is the only one, 4.00 = 100.00%, so only the first place shows.
        out = exec("close " + range("premonth", "上月", MONTH.minusMonths(1), MONTH.minusDays(1)));
        assertTrue(out, out.contains("label date_span_panel_label = 上月\n") && out.contains("hidden defaultpicfp, twofp, threefp, listfp\n"));
        assertEquals("丙 100.00% 4.00", texts("firstnamelabel", "firstpercentlabel", "firstamountlabel"));
    }

    /** Suppliers by converted payments, summed by name: three on the podium, six listed, the rest as 其他 of the total. */
    @Test
    public void ninthThenOther() {
        // Suppliers show without a tab command. The amounts add up to 100, so each percent equals
        // its amount.
        String out = open("mon_evaluation_m", "orgIds", "101");
        assertEquals("S1 20.00% 20.00 S2 17.50% 17.50 S3 15.00% 15.00", texts(PODIUM));
        // Nine names are ranked; the rest add up to 其他 3.50 at index 10.
        assertEquals("entry evaluationentry[0] {indexdata=4, namedata=S4, amountdata=12.00, percentdata=12.00%}\n"
                + "entry evaluationentry[1] {indexdata=5, namedata=S5, amountdata=10.00, percentdata=10.00%}\n"
                + "entry evaluationentry[2] {indexdata=6, namedata=S6, amountdata=8.00, percentdata=8.00%}\n"
                + "entry evaluationentry[3] {indexdata=7, namedata=S7, amountdata=6.00, percentdata=6.00%}\n"
                + "entry evaluationentry[4] {indexdata=8, namedata=S8, amountdata=5.00, percentdata=5.00%}\n"
                + "entry evaluationentry[5] {indexdata=9, namedata=S9, amountdata=3.00, percentdata=3.00%}\n"
                + "entry evaluationentry[6] {indexdata=10, namedata=其他, amountdata=3.50, percentdata=3.50%}", lines(out, "entry"));
    }
}
