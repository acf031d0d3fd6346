package kd.tmc.mon.formplugin.mobile.card;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.mon.PageTestBase;

public class MonAccountUseCardFormPluginTest extends PageTestBase {

    /** Percent pie and legend by account type, then by first-level account use (top three and 其他); a disabled use. */
    @Test
    public void compositionPies() {
        load(data("cards.json"));
        String out = open("mon_composition_card", "orgview", "8", "orgIds", "100");
        // Five groups are shown, so legend slots 0 to 4 are used and slot 5 is hidden.
        assertTrue(out.contains("label uselabel3 = 其他\n  label amountlabel3 = 100.00\n"
                + "  label uselabel4 = 一般存款账户\n  label amountlabel4 = 70.00\n  hidden pieitemfp5\n"));
        assertTrue(out.contains("chart piechartap title = 1,170.00\\n\\n资金总额\n"));
        // Percentages are of 1,170: 一般存款账户 70 / 1,170 = 5.98%.
        assertTrue(out.contains("账号类型: 基本存款账户=42.74, 专用存款账户=25.64, 临时存款账户=17.09, 其他=8.55, 一般存款账户=5.98\n"));

        out = exec("click accountuse");
        assertTrue(out.contains("label uselabel0 = 经营\n  label amountlabel0 = 570.00\n"));
        // Only four use groups, so slots 4 and 5 are hidden.
        assertTrue(out.contains("hidden pieitemfp5, pieitemfp4\n"));
        assertTrue(out.contains("账号用途: 经营=48.72, 专用=25.64, 保证金=17.09, 其他=8.55\n"));

        // a disabled purpose keeps its accounts, as 未标明用途, while another purpose rolls up to its parent
        JSONObject data = data("cards.json");
        // Disabling purpose 3 moves its 17.09% from 保证金 to 未标明用途 without dropping it.
        data.getJSONObject("data").getJSONArray("bd_acctpurpose").getJSONObject(3).put("enable", "0");
        load(data);
        open("mon_composition_card", "orgview", "8", "orgIds", "100");
        out = exec("click accountuse");
        assertTrue(out, out.contains("账号用途: 经营=48.72, 专用=25.64, 未标明用途=17.09, 其他=8.55\n"));
    }
}
