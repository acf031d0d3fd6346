package kd.tmc.mon.formplugin.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.Test;

public class MonFundRankFormPluginTest extends FlowsTestBase {

    /**
     * The date format the page prints.
     */
    private static String day(LocalDate date) {
        return date.format(DateTimeFormatter.ofPattern("yyyy.MM.dd"));
    }

    /** Payments by converted amount then newest, receipts on the other tab, a row opens its journal; date range; orgs. */
    @Test
    public void rank() {
        // From the 1st of last month to the last day of this month.
        String range = range("custom", "自定义", MONTH.minusMonths(1), MONTH.plusMonths(1).minusDays(1));
        String out = open("mon_fundrank_m", "orgIds", "102", "dateRange", range);
        assertTrue(out, out.contains("label date_span_panel_label = 自定义\n  label unitlabel = 单位：万元\n"));
        // Ranked by converted amount: $1.00 leads the ¥5.00 rows. The tied ¥5.00 rows go newest
        // first. Amounts show in their own currency.
        assertEquals("entry fundrankentry[0] {iddata=5203, datetextdata=" + day(MONTH) + ", usedata=未标明用途, orgnamedata=二部, amounttextdata=$1.00}\n"
                + "entry fundrankentry[1] {iddata=5202, datetextdata=" + day(TODAY) + ", usedata=采购, orgnamedata=二部, amounttextdata=¥5.00}\n"
                + "entry fundrankentry[2] {iddata=5201, datetextdata=" + day(MONTH.minusMonths(1))
                + ", usedata=未标明用途, orgnamedata=二部, amounttextdata=¥5.00}", lines(out, "entry"));

        out = exec("tab fundintab");
        assertEquals("entry fundrankentry[0] {iddata=5204, datetextdata=" + day(TODAY) + ", usedata=未标明用途, orgnamedata=二部, "
                + "amounttextdata=¥9.00}", lines(out, "entry"));
        out = exec("row fundrankentry 0");
        // The row opens its journal floating, with the org view, the orgs and the journal id.
        assertTrue(out, out.contains("shown mon_fundtraffic_journal_m (Floating) 交易详情 {orgview=8, orgIds=102, tradeDetailId=5204, "
                + "entityName=cas_bankjournal}"));
        exec("click date_range_panel");
        // The selector gets the same range string the page was opened with.
        assertEquals(range, lastShown().getCustomParam("dateRange"));

        out = exec("set orgf7 109");
        // Org 109 has no data, so the list is hidden.
        assertTrue(out, out.contains("label defaultlabel = 暂无数据") && out.contains("hidden listfp\n"));
    }
}
