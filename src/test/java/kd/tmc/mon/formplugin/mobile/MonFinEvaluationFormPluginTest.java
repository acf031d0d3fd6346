package kd.tmc.mon.formplugin.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MonFinEvaluationFormPluginTest extends FlowsTestBase {

    /** Banks (category, else bank name) by journal turnover, credit limits, loans, payable and discounted bills. */
    @Test
    public void banksByBusinessRange() {
        String out = open("mon_finevaluation_m", "orgIds", "103");
        // Only two banks, so the third place is hidden: 40/50 = 80.00%, 10/50 = 20.00%.
        assertTrue(out, out.contains("hidden defaultpicfp, threefp, listfp\n"));
        assertEquals("工商银行 80.00% 40.00 宁波银行 20.00% 10.00", texts("firstnamelabel", "firstpercentlabel",
                "firstamountlabel", "secondnamelabel", "secondpercentlabel", "secondamountlabel"));
        // Each business range code with the single bank it yields: 100%, and the second place is
        // hidden too.
        String[][] ranges = {{"02", "宁波银行 100.00% 200.00"}, {"03", "工商银行 100.00% 70.00"}, {"04", "宁波银行 100.00% 50.00"},
            {"05", "工商银行 100.00% 8.00"}};
        for (String[] range : ranges) {
            out = exec("set businessrangef7 " + range[0]);
            assertEquals(range[0], range[1], texts("firstnamelabel", "firstpercentlabel", "firstamountlabel"));
            assertTrue(out, out.contains("hidden defaultpicfp, threefp, twofp, listfp\n"));
        }
    }
}
