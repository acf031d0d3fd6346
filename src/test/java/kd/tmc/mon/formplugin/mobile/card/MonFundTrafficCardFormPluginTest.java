/*
 * Tests the fund-traffic card, which counts and sums this month's or this year's receipts and
 * payments in converted ten-thousand units. It draws a bar split in proportion to the two amounts
 * and opens the fund-traffic page for the same orgs and period. The second test checks how the bar
 * is bounded when one side is tiny, and what shows when there is no traffic at all.
 */
package kd.tmc.mon.formplugin.mobile.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.tmc.mon.PageTestBase;

public class MonFundTrafficCardFormPluginTest extends PageTestBase {

    /** This month's and this year's counts and converted amounts, the ratio bar, contentfp, tips. */
    @Test
    public void monthAndYearTraffic() {
        load(data("cards.json"));
        String out = open("mon_fundtraffic_card_m", "orgview", "8", "orgIds", "100");
        // This month has 2 receipts totalling 37.00 and 4 payments totalling 78.00.
        assertTrue(out.contains("label inccountlabel = 收入（2笔）\n  label incamountlabel = 37.00\n"
                + "  label expcountlabel = 支出（4笔）\n  label expamountlabel = 78.00\n"));
        AbstractFormView card = (AbstractFormView) runner.current();
        // The bar widths come from the amounts: 37 / (37 + 78) = 32.17%, leaving 67.83% for
        // payments.
        assertEquals("32.1700%", ((Map<?, ?>) card.getControlMetadata().get("incomepartflex").get("w")).get("zh_CN"));
        assertEquals("67.8300%", ((Map<?, ?>) card.getControlMetadata().get("expensepartflex").get("w")).get("zh_CN"));

        exec("click contentfp");
        FormShowParameter shown = last(card.getShownForms());
        assertEquals("mon_fundtraffic_m", shown.getFormId());
        assertEquals("100", shown.getCustomParam("orgIds"));
        // The detail page gets the card's orgs and a range of type curmonth.
        assertTrue(((String) shown.getCustomParam("dateRange")).contains("\"spanType\":\"curmonth\""));

        // In January this year is the same as this month, so the year totals stay at 4 payments
        // and 78.00; in any other month a fifth payment adds 50.00.
        boolean january = Calendar.getInstance().get(Calendar.MONTH) == Calendar.JANUARY;
        out = exec("click curyearbtn");
        assertTrue(out.contains(january ? "支出（4笔）\n  label expamountlabel = 78.00\n"
                : "支出（5笔）\n  label expamountlabel = 128.00\n"));
        exec("click contentfp");
        // Once the year is selected, the link passes a curyear range.
        assertTrue(((String) last(card.getShownForms()).getCustomParam("dateRange")).contains("\"spanType\":\"curyear\""));

        out = exec("click fundtraffictips");
        // The tip explains that only bank journal data is counted.
        assertTrue(out.contains("action showConfirm {msg=只取银行日记账数据, title=资金流量"));
    }

    /** The bar gives a small side at least 2%; no traffic: no counts, zero amounts, no bar. */
    @Test
    public void ratioBarEdges() {
        JSONObject data = data("cards.json");
        JSONArray journals = data.getJSONObject("data").getJSONArray("cas_bankjournal");
        // The first journal becomes 10,000, which is 1.00 in ten-thousand units, and the second
        // drops to 0, leaving one receipt.
        journals.getJSONObject(0).put("debitamount", 10000);
        journals.getJSONObject(1).put("debitamount", 0);
        load(data);
        String out = open("mon_fundtraffic_card_m", "orgview", "8", "orgIds", "100");
        assertTrue(out.contains("label inccountlabel = 收入（1笔）\n  label incamountlabel = 1.00\n"));
        AbstractFormView card = (AbstractFormView) runner.current();
        // The real share is 1 / 79, about 1.27%, which is raised to 2%, and the other side gets
        // the rest, 98%.
        assertEquals("2.00%", ((Map<?, ?>) card.getControlMetadata().get("incomepartflex").get("w")).get("zh_CN"));
        assertEquals("98.00%", ((Map<?, ?>) card.getControlMetadata().get("expensepartflex").get("w")).get("zh_CN"));

        data.getJSONObject("data").remove("cas_bankjournal");
        load(data);
        out = open("mon_fundtraffic_card_m", "orgview", "8", "orgIds", "100");
        // With no journals the count brackets are dropped, both amounts show 0.00 and the bar is
        // hidden.
        assertTrue(out.contains("label inccountlabel = 收入\n  label incamountlabel = 0.00\n"
                + "  label expcountlabel = 支出\n  label expamountlabel = 0.00\n  hidden incexpbarfp\n"));
    }

    /**
     * Returns the last element; an empty list throws IndexOutOfBoundsException.
     */
    private static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }
}
