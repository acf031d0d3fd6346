/*
 * Static helpers that build a MobileFormShowParameter and open a mobile form from the given
 * plugin's view. The three modal helpers attach a CloseCallBack bound to the calling plugin, so
 * each result comes back through that plugin's closedCallBack under the action id set here. The
 * error helper instead replaces the home page and expects nothing back. Inputs reach the opened
 * form only as custom parameters, which it reads back by the same keys.
 */
package kd.tmc.mon.formplugin.mobile;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.plugin.AbstractFormPlugin;

public class MonPageJumpHandler {
    /**
     * Opens the number dialog docked at the bottom of the screen; title, initNumber and verifyType
     * go to the dialog as custom parameters.
     */
    public static void jumpToNumberSetPage(AbstractFormPlugin formPlugin,String title, String verifyType,String initNumber) {
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId("mon_number_set");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, String> custParam = new HashMap<>();
        custParam.put("position", "bottom");
        parameter.getOpenStyle().setCustParam(custParam);
        // The caller recognises this dialog's result by the action id "numberSet" in its
        // closedCallBack.
        parameter.setCloseCallBack(new CloseCallBack(formPlugin, "numberSet"));
        parameter.setCustomParam("title",title);
        parameter.setCustomParam("initNumber",initNumber);
        parameter.setCustomParam("verifyType",verifyType);
        formPlugin.getView().showForm(parameter);
    }

    /**
     * concRate travels as a string and subAcctInPool as a boolean; the caller's closedCallBack
     * sees the action id "concentrationSetting".
     */
    public static void jumpToConcentrationSettingPage(AbstractFormPlugin formPlugin,String concRate,boolean subAcctInPool) {
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId("mon_concentration_setting");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, String> custParam = new HashMap<>();
        custParam.put("position", "bottom");
        parameter.getOpenStyle().setCustParam(custParam);
        parameter.setCloseCallBack(new CloseCallBack(formPlugin, "concentrationSetting"));
        parameter.setCustomParam("concRate",concRate);
        parameter.setCustomParam("subAcctInPool",subAcctInPool);
        formPlugin.getView().showForm(parameter);
    }

    public static void jumpToBillExpireRangeSetPage(AbstractFormPlugin formPlugin,boolean isPayBill){
        //弹窗高度为305px，宽度为屏幕宽度的90%
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId("mon_bill_rangeset");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss inlineStyleCss = new StyleCss();
        inlineStyleCss.setWidth("90%");
        inlineStyleCss.setHeight("305px");
        parameter.getOpenStyle().setInlineStyleCss(inlineStyleCss);
        Map<String, String> custParam = new HashMap<>();
        // Unlike the other dialogs, this one is centred and sized by the inline style above rather
        // than docked at the bottom.
        custParam.put("position", "center");
        parameter.getOpenStyle().setCustParam(custParam);

        // The action id reuses the form id string, so callers must match "mon_bill_rangeset" in
        // closedCallBack.
        parameter.setCloseCallBack(new CloseCallBack(formPlugin, "mon_bill_rangeset"));

        parameter.setCustomParam("isPayBill",isPayBill);

        formPlugin.getView().showForm(parameter);
    }

    public static void jumpToErrorPage(AbstractFormPlugin formPlugin,String msg){
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId("mon_error_m");
        // ReplaceHomePage shows the error as a full page, and no close callback is set, so nothing
        // returns to the caller.
        parameter.getOpenStyle().setShowType(ShowType.ReplaceHomePage);
        parameter.setCaption(ResManager.loadKDString("资金洞察", "MonPageJumpHandler_7", "tmc-mon-mobile"));
        parameter.setCustomParam("msg",msg);
        formPlugin.getView().showForm(parameter);
    }
}
