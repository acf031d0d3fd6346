/*
 * Base for mobile pages with a date-span panel. Clicking the panel opens mon_m_daterange_select as
 * a bottom modal and passes the current range as JSON. When that page closes with data, the JSON
 * goes to the page cache, the label is updated and the subclass's dateRangeChange runs.
 * getDateRange prefers the cached choice, then the dateRange parameter given when the page was
 * opened, then the current month.
 */
package kd.tmc.mon.formplugin.mobile.daterange;

import java.util.Collections;
import java.util.EventObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractMobFormPlugin;

/**
 * 带日期跨度面板的页面：点击面板选择跨度，选定后刷新面板文字并回调 dateRangeChange
 */
public abstract class AbstractMobWithDateMobFormPlugin extends AbstractMobFormPlugin {

    /**
     * Action id tying the close callback to the span selection, so callbacks from other pages are
     * ignored here.
     */
    private static final String ACTIONID_DATERANGE = "ACTIONID_DATERANGE";

    private static final String CTRL_DATE_SPAN_PANEL = "date_range_panel";

    private static final String CTRL_DATE_SPAN_LABEL = "date_span_panel_label";

    /**
     * Holds the raw JSON of the last chosen range so later requests of the same page still see it.
     */
    private static final String CACHE_DATE_RANGE = "CACHE_DATE_RANGE";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration click never fires for the panel.
        this.addClickListeners(CTRL_DATE_SPAN_PANEL);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Label dateSpanLabel = this.getView().getControl(CTRL_DATE_SPAN_LABEL);
        // The label starts from the same order of sources that getDateRange uses.
        dateSpanLabel.setText(this.getDateRange().getSpanDesc());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (CTRL_DATE_SPAN_PANEL.equals(key)) {
            this.showDateSpanSelectModalPage();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Null return data means the selection page was closed without a choice, and nothing
        // changes.
        if (ACTIONID_DATERANGE.equals(closedCallBackEvent.getActionId()) && closedCallBackEvent.getReturnData() != null) {
            String dateRangeStr = (String) closedCallBackEvent.getReturnData();
            // The JSON is cached before parsing, so getDateRange returns this choice from now on.
            this.getPageCache().put(CACHE_DATE_RANGE, dateRangeStr);
            DateRange dateRange = SerializationUtils.fromJsonString(dateRangeStr, DateRange.class);
            Label dateSpanLabel = this.getView().getControl(CTRL_DATE_SPAN_LABEL);
            dateSpanLabel.setText(dateRange.getSpanDesc());
            this.dateRangeChange(dateRange);
        }
    }

    /**
     * 日期跨度改变后调用
     */
    protected abstract void dateRangeChange(IDateRange dateRange);

    /**
     * 当前日期跨度：选定的，否则入参 dateRange，否则本月
     */
    public DateRange getDateRange() {
        String dateRangeJson = this.getDateRangeJson();
        if (StringUtils.isBlank(dateRangeJson)) {
            // A blank value falls back to the whole current month as computed by DateRangeEnum.
            return DateRangeEnum.CURRENT_MONTH.toDateRange();
        }
        return SerializationUtils.fromJsonString(dateRangeJson, DateRange.class);
    }

    private String getDateRangeJson() {
        String dateRangeJson = this.getPageCache().get(CACHE_DATE_RANGE);
        // Only a missing cache entry falls back to the opening parameter; a blank cached entry
        // reaches getDateRange, which then uses the current month.
        if (dateRangeJson == null) {
            dateRangeJson = (String) this.getView().getFormShowParameter().getCustomParam("dateRange");
        }
        return dateRangeJson;
    }

    private void showDateSpanSelectModalPage() {
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId("mon_m_daterange_select");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.getOpenStyle().setCustParam(Collections.singletonMap("position", "bottom"));
        parameter.setCloseCallBack(new CloseCallBack(this, ACTIONID_DATERANGE));
        // The selection page receives the range now in effect as its dateRange parameter.
        parameter.setCustomParam("dateRange", SerializationUtils.toJsonString(this.getDateRange()));
        this.getView().showForm(parameter);
    }
}
