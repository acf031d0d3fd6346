/*
 * Tests the fund-flow structure detail page, which lists amounts by fund-flow item as a tree
 * together with a ratio. The first test checks the two-level summary for payments, the switch to
 * receipts, a previous-month date range and an org with no rows. The second expands the tree to
 * four levels and checks that each parent is the sum of its children.
 */
package kd.tmc.mon.formplugin.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MonTrafficStructureDetailFormPluginTest extends FlowsTestBase {

    /** Payments by fund-flow item over two levels against last month; receipts; orgs and date range reload. */
    @Test
    public void structure() {
        String out = open("mon_trafficstructure_d", "orgIds", "105");
        // The page opens in summary mode, so the switch button offers 查看明细.
        assertTrue(out, out.contains("label unitlabel = 万元\n  label switchbtn = 查看明细\n  hidden defaultflex\n"));
        // The parent is summed from its children: 经营 13.00 = 销售 1.00 + 采购 12.00. A dash stands
        // where the data gives no ratio.
        assertEquals("mobtable mobtableap[1] {item=经营, amount=13.00, ratio=30.00%}\n"
                + "mobtable mobtableap[2] {item=— 销售, amount=1.00, ratio=-}\n"
                + "mobtable mobtableap[3] {item=— 采购, amount=12.00, ratio=20.00%}\n"
                + "mobtable mobtableap[4] {item=投资, amount=3.50, ratio=-}", lines(out, "mobtable"));
        // compoinbtn switches the table to receipts, where 经营 equals its single child 销售.
        out = exec("click compoinbtn");
        assertEquals("mobtable mobtableap[1] {item=经营, amount=7.00, ratio=100.00%}\n"
                + "mobtable mobtableap[2] {item=— 销售, amount=7.00, ratio=100.00%}", lines(out, "mobtable"));
        exec("click date_range_panel");
        exec("open");
        // Closing the date selector with the previous-month range reloads the table for that
        // month.
        out = exec("close " + range("premonth", "上月", MONTH.minusMonths(1), MONTH.minusDays(1)));
        assertEquals("mobtable mobtableap[1] {item=经营, amount=3.50, ratio=-}\n"
                + "mobtable mobtableap[2] {item=— 销售, amount=3.50, ratio=-}", lines(out, "mobtable"));
        out = exec("set orgf7 109");
        // Org 109 has no rows, so the table panel is hidden and no mobtable lines are rendered.
        assertTrue(out, out.contains("hidden tablefp\n") && !out.contains("mobtable"));
    }

    /** The tree: items sorted by number, parents summed from their children, a journal's first entry only, none without an item. */
    @Test
    public void fourLevels() {
        open("mon_trafficstructure_d", "orgIds", "105");
        // switchbtn expands the tree: 原料 and 钢材 carry 10.00 each under 采购, which holds 12.00 in
        // total.
        String out = exec("click switchbtn");
        assertEquals("mobtable mobtableap[1] {item=经营, amount=13.00, ratio=30.00%}\n"
                + "mobtable mobtableap[2] {item=— 销售, amount=1.00, ratio=-}\n"
                + "mobtable mobtableap[3] {item=— 采购, amount=12.00, ratio=20.00%}\n"
                + "mobtable mobtableap[4] {item=—— 原料, amount=10.00, ratio=150.00%}\n"
                + "mobtable mobtableap[5] {item=——— 钢材, amount=10.00, ratio=150.00%}\n"
                + "mobtable mobtableap[6] {item=投资, amount=3.50, ratio=-}", lines(out, "mobtable"));
        // The button label toggles to 查看汇总 so that the user can switch back.
        assertTrue(out, out.contains("label switchbtn = 查看汇总\n"));
    }
}
