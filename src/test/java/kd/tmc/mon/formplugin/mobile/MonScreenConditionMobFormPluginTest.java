/*
 * Tests the mobile screening-condition form, which is opened with a default condition of today and
 * a passed-in condition covering this month, a counterparty, a description and an amount range.
 * The confirm test edits fields, has a minimum above the maximum refused, swaps the date range
 * through the date selector and checks the JSON the form returns. The reset test checks that reset
 * brings back the default condition alone.
 */
package kd.tmc.mon.formplugin.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.AbstractFormView;

public class MonScreenConditionMobFormPluginTest extends FlowsTestBase {

    /**
     * The range runs from MONTH to the day before the next month's MONTH; if MONTH were
     * 2024-03-01, it would end on 2024-03-31.
     */
    private static final String MONTHLY = range("curmonth", "本月", MONTH, MONTH.plusMonths(1).minusDays(1));

    /**
     * The default parameter holds only a today range, while the passed condition adds counterparty
     * 甲, description 货款 and amounts 100 to 200.
     */
    private String open() {
        return open("mon_screeningcondition_m", "default_screen_condition_parameter", "{\"dateRange\":" + range("today", "今天", TODAY, TODAY)
                + "}", "screen_condition_parameter", "{\"dateRange\":" + MONTHLY + ",\"oppUnit\":\"甲\",\"description\":\"货款\","
                + "\"amountStart\":100,\"amountEnd\":200}");
    }

    /** The condition passed in, edits kept, the minimum above the maximum refused, the date range, confirm. */
    @Test
    public void confirm() {
        String out = open();
        // All five passed values must be on screen, so the passed condition wins over the default
        // when the form opens.
        assertTrue(out, out.contains("label date_span_panel_label = 本月\n  field oppunit = 甲\n  field description = 货款\n"
                + "  field amountstart = 100\n  field amountend = 200\n"));
        exec("set oppunit 乙");
        exec("set amountstart 200.01");
        // The minimum 200.01 is one cent above the maximum of 200, so confirm must show the tip
        // and leave the form open.
        out = exec("click confirm");
        assertTrue(out, out.contains("notify tip: 最小金额不能超过最大金额。") && !out.contains("closed"));
        // A minimum equal to the maximum is allowed, as the returned "200 200" below shows.
        exec("set amountstart 200");
        out = exec("click dateflex");
        // The selector opens as a modal and receives the range now on the form.
        assertTrue(out, out.contains("shown mon_m_daterange_select (Modal) {dateRange=" + MONTHLY + ", DATE_TYPE_NUMBER="));
        exec("open");
        String previous = range("premonth", "上月", MONTH.minusMonths(1), MONTH.minusDays(1));
        // Closing the selector with the previous-month JSON hands that range back, and the label
        // switches to 上月.
        assertTrue(exec("close " + previous).contains("label date_span_panel_label = 上月\n"));

        exec("click confirm");
        AbstractFormView view = (AbstractFormView) runner.current();
        assertTrue(view.isClosed());
        JSONObject condition = JSON.parseObject((String) view.getReturnData());
        assertEquals("乙 货款 200 200", condition.getString("oppUnit") + " " + condition.getString("description") + " "
                + condition.getString("amountStart") + " " + condition.getString("amountEnd"));
        // The ranges are compared as parsed JSON objects, so the order of keys does not matter.
        assertEquals(JSON.parseObject(previous), condition.getJSONObject("dateRange"));
    }

    /** Reset restores the default condition. */
    @Test
    public void reset() {
        open();
        String out = exec("click reset");
        assertTrue(out, out.contains("label date_span_panel_label = 今天\n"));
        // After reset no field lines are rendered, so the counterparty, description and amounts
        // are cleared as well as the date changed.
        assertFalse(out, out.contains("field "));
        exec("click confirm");
        // The returned data must be exactly the default JSON, with no leftover keys from the
        // passed condition.
        assertEquals("{\"dateRange\":" + range("today", "今天", TODAY, TODAY) + "}", ((AbstractFormView) runner.current()).getReturnData());
    }
}
