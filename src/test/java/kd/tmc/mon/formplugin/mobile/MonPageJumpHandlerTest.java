package kd.tmc.mon.formplugin.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.List;

import org.junit.Test;

import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tmc.mon.PageTestBase;

public class MonPageJumpHandlerTest extends PageTestBase {

    /** Number set, concentration setting, bill range set and error page open with their params. */
    @Test
    public void jumpsOpenTheirForms() {
        load(data("cards.json"));
        open("mon_index_card_m");
        AbstractFormView view = (AbstractFormView) runner.current();
        // The first plugin acts as caller; close callbacks are bound to it.
        AbstractFormPlugin plugin = view.getPlugins().get(0);
        List<FormShowParameter> shown = view.getShownForms();
        // Counted before the jumps, so the four new forms follow from here in call order.
        int first = shown.size();
        MonPageJumpHandler.jumpToNumberSetPage(plugin, "比例", "ratio", "12");
        MonPageJumpHandler.jumpToConcentrationSettingPage(plugin, "0.8", true);
        MonPageJumpHandler.jumpToBillExpireRangeSetPage(plugin, false);
        MonPageJumpHandler.jumpToErrorPage(plugin, "无权限");

        FormShowParameter p = shown.get(first);
        assertEquals("mon_number_set", p.getFormId());
        assertEquals(ShowType.Modal, p.getOpenStyle().getShowType());
        assertEquals("numberSet", p.getCloseCallBack().getActionId());
        assertSame(plugin, p.getCloseCallBack().getPlugin());
        // Params keep the order put. initNumber stays the string passed in.
        assertEquals("{title=比例, initNumber=12, verifyType=ratio}", p.getCustomParams().toString());
        p = shown.get(first + 1);
        assertEquals("mon_concentration_setting", p.getFormId());
        assertEquals(ShowType.Modal, p.getOpenStyle().getShowType());
        assertEquals("concentrationSetting", p.getCloseCallBack().getActionId());
        assertEquals("{concRate=0.8, subAcctInPool=true}", p.getCustomParams().toString());
        p = shown.get(first + 2);
        assertEquals("mon_bill_rangeset", p.getFormId());
        // Here the action id is the form id itself.
        assertEquals("mon_bill_rangeset", p.getCloseCallBack().getActionId());
        assertEquals(Boolean.FALSE, p.getCustomParam("isPayBill"));
        p = shown.get(first + 3);
        assertEquals("mon_error_m", p.getFormId());
        // The error page replaces the home page and carries the fixed caption 资金洞察.
        assertEquals(ShowType.ReplaceHomePage, p.getOpenStyle().getShowType());
        assertEquals("资金洞察", p.getCaption());
        assertEquals("无权限", p.getCustomParam("msg"));
    }
}
