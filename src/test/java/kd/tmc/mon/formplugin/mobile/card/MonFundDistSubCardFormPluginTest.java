/*
 * Tests the fund-distribution card, which draws a pie of the latest converted balances grouped by
 * company, by bank or by currency. The tab buttons regroup the same total of 1,170, and a click on
 * the content opens the full distribution page on the tab in use.
 */
package kd.tmc.mon.formplugin.mobile.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.chart.PieChart;
import kd.tmc.mon.PageTestBase;

public class MonFundDistSubCardFormPluginTest extends PageTestBase {

    /** Latest balances by company, bank (top four and 其他) and currency, converted; contentfp. */
    @Test
    public void distributionPies() {
        load(data("cards.json"));
        String out = open("mon_funddist_card_m", "orgview", "8", "orgIds", "100");
        // Companies: 华东 600 + 总部 570 = 1,170.
        assertTrue(out.contains("chart funddistripiechart 资金分布: 华东=600, 总部=570\n"));

        out = exec("click bankbtn");
        // Only the top four banks are kept by name, and the remaining 70 is merged into 其他.
        assertTrue(out.contains("chart funddistripiechart 资金分布: 工行=500, 中行=300, 建行=200, 交行=100, 其他=70\n"));
        AbstractFormView card = (AbstractFormView) runner.current();
        PieChart pie = card.getControl("funddistripiechart");
        Map<?, ?> label = (Map<?, ?>) ((Map<?, ?>) pie.getSeries().get(0).getProps().get("label")).get("normal");
        // The slice label shows the amount and its share: 500 / 1,170 = 42.735%, which shows as
        // 42.74%.
        assertEquals("[`{a|¥500.00}`,'{b|占比:42.74%}'].join('\\n')", label.get("formatter"));

        out = exec("click currencybtn");
        // Currencies: 人民币 1,100 + 美元 70 converted, again 1,170.
        assertTrue(out.contains("chart funddistripiechart 资金分布: 人民币=1100, 美元=70\n"));
        exec("click contentfp");
        List<FormShowParameter> shown = card.getShownForms();
        assertEquals("mon_funddist_m", shown.get(shown.size() - 1).getFormId());
        // The page opened last receives the key of the tab selected on the card.
        assertEquals("tab_currency", shown.get(shown.size() - 1).getCustomParam("tabKey"));
    }
}
