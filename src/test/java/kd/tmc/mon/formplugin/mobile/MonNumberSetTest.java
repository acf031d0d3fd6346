package kd.tmc.mon.formplugin.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

import kd.bos.form.AbstractFormView;
import kd.bos.form.control.Label;
import kd.tmc.mon.PageTestBase;

public class MonNumberSetTest extends PageTestBase {

    /** Title and initial number; a negative in/out ratio is refused, else number and type are returned. */
    @Test
    public void negativeRatioRefusedElseReturned() {
        load(data("orgs.json"));
        open("mon_number_set", "title", "流入流出比预警值", "initNumber", "-0.5", "verifyType", "inOutRatio");
        AbstractFormView view = (AbstractFormView) runner.current();
        assertEquals("流入流出比预警值", ((Label) view.getControl("title")).getText());
        // compareTo, because BigDecimal.equals also compares scale.
        assertEquals(0, new BigDecimal("-0.5").compareTo((BigDecimal) view.getModel().getValue("number")));

        // A negative inOutRatio refuses the close and keeps the page open with an error.
        exec("close");
        assertFalse(view.isClosed());
        assertEquals(Arrays.asList("error: 流入流出比预警值需大于等于0。"), view.getNotifications());

        exec("set number 1.5");
        exec("close");
        assertTrue(view.isClosed());
        // After a valid number, the close returns the number and the verify type.
        Map<?, ?> ret = (Map<?, ?>) view.getReturnData();
        assertEquals(0, new BigDecimal("1.5").compareTo((BigDecimal) ret.get("number")));
        assertEquals("inOutRatio", ret.get("verifyType"));
    }
}
