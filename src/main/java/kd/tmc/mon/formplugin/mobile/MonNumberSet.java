/*
 * Modal number-entry form. On creation it shows a caller-supplied title and fills the "number"
 * field from the initNumber string. On close it checks the entered number according to verifyType
 * and cancels the close when the check fails. It then returns the number and verifyType to the
 * opening form.
 */
package kd.tmc.mon.formplugin.mobile;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class MonNumberSet extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String title = (String)formShowParameter.getCustomParam("title");
        ((Label)this.getControl("title")).setText(title);
        // The BigDecimal(String) constructor parses initNumber, so the opener must pass a numeric
        // string; null or non-numeric text throws here.
        this.getModel().setValue("number", new BigDecimal((String)formShowParameter.getCustomParam("initNumber")));
    }

    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String verifyType = (String)formShowParameter.getCustomParam("verifyType");
        BigDecimal number = (BigDecimal)this.getModel().getValue("number");
        // Any verifyType other than "inOutRatio", including null, leaves pass false, so the close
        // is cancelled.
        boolean pass = false;
        if ("inOutRatio".equals(verifyType)) {
            pass = this.verifyInOutRatio(number);
        }
        if (!pass) {
            e.setCancel(true);
        }
        Map<String, Object> ret = new HashMap<>(2);
        ret.put("number", number);
        ret.put("verifyType", verifyType);
        this.getView().returnDataToParent(ret);
    }

    private boolean verifyInOutRatio(BigDecimal number) {
        // Zero is accepted: -0.5 fails and shows the error, while 0 and 1.2 pass.
        if (number.compareTo(BigDecimal.ZERO) < 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("流入流出比预警值需大于等于0。", "MonNumberSet_0", "tmc-mon-mobile"));
            return false;
        } else {
            return true;
        }
    }
}
