/*
 * Builds one mobile form show parameter through chained setters and opens it on the given view
 * only if the most recent permission check passed. A shower starts either from a PageEnum preset
 * or from a bare form id that opens floating. Custom params, caption, close callback and right
 * flag all collect in that single parameter. A check call must come before show, because show only
 * reads the flag the check leaves behind.
 */
package kd.tmc.mon.formplugin.mobile.manager.page;

import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.tmc.mon.formplugin.mobile.card.ISubject;
import kd.tmc.mon.formplugin.mobile.perm.MonPermHelper;

public class FormShower {

    public static final String P_ORGVIEW  = "orgview";
    public static final String P_ORGIDS  = "orgIds";

    private final MobileFormShowParameter parameter;
    private final IFormView view;
    /**
     * Starts as true, so a shower with no check call always opens. Each check overwrites it, so
     * only the last check counts.
     */
    private boolean hasPerm = true;

    public FormShower(IFormView view, PageEnum page) {
        this.view = view;
        this.parameter = page.create();
    }

    public FormShower(IFormView view, String formId) {
        this.view = view;
        this.parameter = new MobileFormShowParameter();
        this.parameter.setFormId(formId);
        // Uses the same floating style as PageEnum.create but sets no caption.
        this.parameter.getOpenStyle().setShowType(ShowType.Floating);
    }

    public FormShower orgview(String orgview) {
        parameter.setCustomParam(P_ORGVIEW, orgview);
        return this;
    }

    public FormShower org(String orgIds) {
        parameter.setCustomParam(P_ORGIDS, orgIds);
        return this;
    }

    public FormShower setCustomParam(String name, Object value) {
        parameter.setCustomParam(name, value);
        return this;
    }

    public FormShower checkPermAndTip() {
        // Checks permission against the target form's own id.
        return checkPermAndTip(parameter.getFormId());
    }

    public FormShower checkPermAndTip(String permFormId) {
        this.hasPerm = MonPermHelper.checkPermAndTip(permFormId, view);
        return this;
    }

    public FormShower checkSubjectPermAndTip(ISubject ...subject) {
        this.hasPerm = MonPermHelper.checkSubjectPermAndTip(view, subject);
        return this;
    }

    public FormShower closeCallBack(CloseCallBack closeCallBack) {
        parameter.setCloseCallBack(closeCallBack);
        return this;
    }

    public FormShower setCaption(String caption) {
        parameter.setCaption(caption);
        return this;
    }

    public FormShower setHasRight(boolean hasRight) {
        parameter.setHasRight(hasRight);
        return this;
    }

    /**
     * Returns the live parameter, so callers can add settings that the chained methods do not
     * cover.
     */
    public MobileFormShowParameter getParameter() {
        return parameter;
    }

    public void show() {
        if (hasPerm) {
            view.showForm(parameter);
        }
    }

    public void show(ShowType showType) {
        if (hasPerm) {
            // The show type is changed only when permission holds.
            parameter.getOpenStyle().setShowType(showType);
            view.showForm(parameter);
        }
    }
}
