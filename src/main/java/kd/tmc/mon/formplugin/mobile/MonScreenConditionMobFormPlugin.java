/*
 * Mobile screening-condition form that edits a ScreenConditionInfo holding a date range,
 * counterparty, description and amount bounds. The working copy lives as JSON in the page cache
 * under CACHE_SCREEN_CONDITION. Each field edit reads that copy, changes one field and writes it
 * back, and the date range is edited in a separate modal whose result is merged in through
 * closedCallBack. While nothing is cached, the condition is seeded from the opener's show
 * parameter, or else from a TODAY date range with every other field null. Confirm checks the
 * amount bounds and returns the cached condition to the parent as JSON.
 */
package kd.tmc.mon.formplugin.mobile;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.AbstractFormView;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.tmc.mon.formplugin.mobile.bo.ScreenConditionInfo;
import kd.tmc.mon.formplugin.mobile.daterange.DateRange;
import kd.tmc.mon.formplugin.mobile.daterange.DateRangeEnum;
import kd.tmc.mon.formplugin.mobile.daterange.DateTypeEnum;

public class MonScreenConditionMobFormPlugin extends AbstractBasicFormPlugin {
    public static final String FORMID = "mon_screeningcondition_m";
    /**
     * Page-cache key for the JSON of the condition being edited; every handler below reads and
     * writes through it.
     */
    public static final String CACHE_SCREEN_CONDITION = "CACHE_SCREEN_CONDITION";
    /**
     * Action id tying the date-range modal's close back to closedCallBack.
     */
    private static final String ACTIONID_DATERANGE = "ACTIONID_DATERANGE";

    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These keys are the clickable controls that click handles; a control missing from this
        // list never reaches it.
        this.addClickListeners(new String[]{"dateflex", "reset", "confirm", "vector_oppunit"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // On first creation the cache is empty, so this seeds it from the opener's
        // SCREEN_CONDITION_PARAMETER.
        ScreenConditionInfo screenConditionInfo = this.getScreenConditionInfo();
        this.init(screenConditionInfo);
    }

    private void init(ScreenConditionInfo screenConditionInfo) {
        DateRange dateRange = screenConditionInfo.getDateRange();
        String oppUnit = screenConditionInfo.getOppUnit();
        String description = screenConditionInfo.getDescription();
        BigDecimal amountStart = screenConditionInfo.getAmountStart();
        BigDecimal amountEnd = screenConditionInfo.getAmountEnd();
        IDataModel model = this.getModel();
        Label dateSpanLabel = this.getView().getControl("date_span_panel_label");
        // The date range has no model field and is shown only as label text, so the cached
        // condition is its only store.
        dateSpanLabel.setText(dateRange.getSpanDesc());
        model.setValue("oppunit",oppUnit);
        model.setValue("description",description);
        model.setValue("amountstart",amountStart);
        model.setValue("amountend",amountEnd);
    }

    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Each branch reloads the cached condition, changes one field and re-serialises it, so the
        // cache follows every edit of these four fields.
        if("oppunit".equals(propName)){
            String oppUnit = (String) this.getModel().getValue("oppunit");
            ScreenConditionInfo screenConditionInfo = this.getScreenConditionInfo();
            screenConditionInfo.setOppUnit(oppUnit);
            this.getPageCache().put(CACHE_SCREEN_CONDITION, JSON.toJSONString(screenConditionInfo));
        }else if("description".equals(propName)){
            String description = (String) this.getModel().getValue("description");
            ScreenConditionInfo screenConditionInfo = this.getScreenConditionInfo();
            screenConditionInfo.setDescription(description);
            this.getPageCache().put(CACHE_SCREEN_CONDITION, JSON.toJSONString(screenConditionInfo));
        }else if("amountstart".equals(propName)){
            ScreenConditionInfo screenConditionInfo = this.getScreenConditionInfo();
            screenConditionInfo.setAmountStart((BigDecimal)this.getModel().getValue("amountstart"));
            this.getPageCache().put(CACHE_SCREEN_CONDITION, JSON.toJSONString(screenConditionInfo));
        }else if("amountend".equals(propName)){
            ScreenConditionInfo screenConditionInfo = this.getScreenConditionInfo();
            screenConditionInfo.setAmountEnd((BigDecimal) this.getModel().getValue("amountend"));
            this.getPageCache().put(CACHE_SCREEN_CONDITION, JSON.toJSONString(screenConditionInfo));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        if("dateflex".equals(key)){
            //跳转日期范围设置界面
            this.showDateSpanSelectModalPage();
        }else if ("reset".equals(key)) {//重置为默认条件
            // getDefaultScreenConditionInfo(true) has already overwritten the cache with the
            // default condition before init refreshes the fields.
            ScreenConditionInfo defaultScreenConditionInfo = this.getDefaultScreenConditionInfo(true);
            this.init(defaultScreenConditionInfo);
        } else if ("confirm".equals(key)) {//确定
            if(amountValidate()){
                // Returns the cached condition rather than the model values; propertyChanged keeps
                // the two in step.
                this.getView().returnDataToParent(JSON.toJSONString(getScreenConditionInfo()));
                this.getView().close();
            }
        }else if("vector_oppunit".equals(key)){
            //提示：搜索对方户名或对方账号
            showMessage(ResManager.loadKDString("对方户名", "MonScreenConditionMobFormPlugin_0", "tmc-mon-mobile"),
                    ResManager.loadKDString("搜索对方户名或对方账号", "MonScreenConditionMobFormPlugin_1", "tmc-mon-mobile"));
        }
    }

    private boolean amountValidate(){
        BigDecimal amountStart = (BigDecimal) this.getModel().getValue("amountstart");
        BigDecimal amountEnd = (BigDecimal) this.getModel().getValue("amountend");
        // A missing bound on either side passes: start 500 with end 100 fails, start 100 with end
        // 100 passes, and start 500 with no end passes.
        if(amountStart!=null && amountEnd!=null){
            if(amountStart.compareTo(amountEnd) > 0){
                this.getView().showTipNotification(
                        ResManager.loadKDString("最小金额不能超过最大金额。", "MonScreenConditionMobFormPlugin_2", "tmc-mon-mobile")
                );
                return false;
            }
        }
        return true;
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The test is whether the constant contains the returned action id, which holds for this
        // form's own date-range callback; a null result leaves the condition unchanged.
        if(ACTIONID_DATERANGE.contains(actionId) && closedCallBackEvent.getReturnData() != null){
            Label dateSpanLabel = this.getView().getControl("date_span_panel_label");
            String dateRangeStr = (String) closedCallBackEvent.getReturnData();
            // The date-range modal returns a DateRange serialised as a JSON string.
            DateRange dateRange = JSON.parseObject(dateRangeStr,DateRange.class);
            dateSpanLabel.setText(dateRange.getSpanDesc());
            ScreenConditionInfo screenConditionInfo = getScreenConditionInfo();
            screenConditionInfo.setDateRange(dateRange);
            this.getPageCache().put(CACHE_SCREEN_CONDITION, JSON.toJSONString(screenConditionInfo));
        }
    }

    private void showDateSpanSelectModalPage() {
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId("mon_m_daterange_select");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String,String> custParam = Collections.singletonMap("position","bottom");
        parameter.getOpenStyle().setCustParam(custParam);
        parameter.setCloseCallBack(new CloseCallBack(this,ACTIONID_DATERANGE));
        // The modal starts from the current cached range, and the constant asks for day-level
        // (YYYY_MM_DD) dates.
        parameter.setCustomParam("dateRange", JSON.toJSONString(getScreenConditionInfo().getDateRange()));
        parameter.setCustomParam("DATE_TYPE_NUMBER", DateTypeEnum.YYYY_MM_DD.getNumber());
        this.getView().showForm(parameter);
    }

    private ScreenConditionInfo getScreenConditionInfo(){
        // Each call deserialises a fresh object, so a change to it persists only if the caller
        // writes it back to the cache.
        String screenConditionJson = this.getPageCache().get(CACHE_SCREEN_CONDITION);
        if(screenConditionJson == null){
            return getDefaultScreenConditionInfo(false);
        }
        return JSON.parseObject(screenConditionJson,ScreenConditionInfo.class);
    }

    /**
     * 获取默认的筛选条件
     */
    private ScreenConditionInfo getDefaultScreenConditionInfo(boolean isReset){
        // With isReset set, the opener's DEFAULT_SCREEN_CONDITION_PARAMETER is used; otherwise
        // SCREEN_CONDITION_PARAMETER, the condition currently in effect.
        String screenConditionJson = null;
        if(isReset){
            screenConditionJson = (String) this.getView().getFormShowParameter().getCustomParam(ScreenConditionInfo.DEFAULT_SCREEN_CONDITION_PARAMETER);
        }else{
            screenConditionJson = (String) this.getView().getFormShowParameter().getCustomParam(ScreenConditionInfo.SCREEN_CONDITION_PARAMETER);
        }

        // When the opener passed neither parameter, the condition falls back to a TODAY range with
        // the counterparty, description and both amounts null.
        if(screenConditionJson == null)
            screenConditionJson = JSON.toJSONString(new ScreenConditionInfo(DateRangeEnum.TODAY.toDateRange(),null,null,null,null));
        // Writing to the cache here means every call, reset included, replaces the working copy.
        this.getPageCache().put(CACHE_SCREEN_CONDITION, screenConditionJson);
        return JSON.parseObject(screenConditionJson,ScreenConditionInfo.class);
    }

    /**
     * Sends a "showConfirm" client action carrying the title and message with the default confirm
     * type and no button option; the counterparty hint icon uses it.
     */
    protected void showMessage(String title, String msg) {
        AbstractFormView view = (AbstractFormView)this.getView();
        Map<String, Object> map = new HashMap<>(5);
        map.put("confirmType", ConfirmTypes.Default.getValue());
        map.put("button_type", MessageBoxOptions.None.getValue());
        map.put("msg", msg);
        map.put("title", title);
        view.getClientProxy().addAction("showConfirm", map);
    }
}
