/*
 * Builds a mobile ranking of customers or suppliers, chosen by the active tab, by the summed
 * amounts of bank journal records that FundFlowHelper returns for the selected organisations and
 * date range. The date range is kept as JSON in the page cache. It is seeded from the "dateRange"
 * show parameter or defaults to the current month, and it is replaced when the modal range picker
 * closes. Every trigger (tab switch, change of organisation or date field, picker close) calls
 * loadData. loadData re-queries, checks exchange rates, then puts the top three in the podium
 * labels and the rest in the entry grid. Panel visibility is switched between the data, no-data
 * and missing-rate layouts.
 */
package kd.tmc.mon.formplugin.mobile;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.tmc.mon.formplugin.mobile.daterange.DateRange;
import kd.tmc.mon.formplugin.mobile.daterange.DateRangeEnum;
import kd.tmc.mon.formplugin.mobile.daterange.IDateRange;
import kd.tmc.mon.mobile.business.FundFlowHelper;
import kd.tmc.mon.mobile.utils.DateUtils;

/**
 * Relies on amountHandler, getOrgIds and initOrgviewAndOrg from the base plugin for unit alias,
 * currency conversion, rate checks, formatting and organisation scope.
 */
public class MonEvaluationFormPlugin extends AbstractBasicFormPlugin {
    //模态框动作id
    private static final String ACTIONID_DATERANGE = "ACTIONID_DATERANGE";

    /**
     * Key of the clickable panel that opens the range picker.
     */
    private static final String CTRL_DATE_SPAN_PANEL = "date_range_panel";

    /**
     * Key of the label that shows the description text of the current range.
     */
    private static final String CTRL_DATE_SPAN_LABEL = "date_span_panel_label";

    //日期范围暂存Key
    private static final String CACHE_DATE_RANGE = "CACHE_DATE_RANGE_0";

    //分录标识
    private static final String KEY_EVALUATION_ENTRY_ENTITY = "evaluationentry";

    //分类标签-客户
    public static final String KEY_TK_CUSTOM = "customertab";

    //分类标签-供应商
    public static final String KEY_TK_SUPPLIER = "suppliertab";

    /**
     * Runs once when the form's data is first created, before any reload trigger can use the
     * organisation scope that init sets up.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        boolean initResult = this.init();
        // On init failure the form shows the no-data layout and skips the date panel, default
        // filters and the first query.
        if (!initResult) {
            getView().showErrorNotification(ResManager.loadKDString("初始化失败。", "MonEvaluationFormPlugin_0", "tmc-mon-mobile"));
            this.loadNoDataFp();
            return;
        }
        //日期选择
        this.initDateRangePanel();
        //设置默认过滤条件值
        this.loadFilterData();
        // The optional "tabKey" parameter picks the starting tab. "customertab" in any letter case
        // activates the customer tab without calling loadData here. Any other non-blank value
        // activates the supplier tab and loads. A blank value loads whichever tab is current.
        String tabKey = (String) getView().getFormShowParameter().getCustomParam("tabKey");
        if (StringUtils.isNotBlank(tabKey)) {
            Tab tab = this.getControl("tabap");
            if (KEY_TK_CUSTOM.equalsIgnoreCase(tabKey)) {
                tab.activeTab(KEY_TK_CUSTOM);
            } else {
                tab.activeTab(KEY_TK_SUPPLIER);
                this.loadData();
            }
        } else {
            this.loadData();
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //日期选择
        this.addClickListeners(new String[]{CTRL_DATE_SPAN_PANEL});
        Tab tab = this.getControl("tabap");
        // Every tab selection re-runs the whole query for the newly current tab.
        tab.addTabSelectListener(evt -> loadData());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // The organisation field and both date fields each cause a full reload. Because loadData
        // takes its dates from the cached range, the date fields only trigger the reload.
        if (StringUtils.equals("orgf7", name)) {
            this.loadData();
        }
        if (StringUtils.equals("startdate", name) || StringUtils.equals("enddate", name)) {
            this.loadData();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // The test is whether the constant contains the clicked key, so it matches the panel key
        // and any substring of it.
        if (CTRL_DATE_SPAN_PANEL.contains(key)) {
            this.showDateSpanSelectModalPage();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // A null return value, for example when the picker is closed without a choice, leaves the
        // cached range and the data untouched. Otherwise the JSON is cached before loadData, so
        // getDateRange reads the new range.
        if (ACTIONID_DATERANGE.contains(actionId) && closedCallBackEvent.getReturnData() != null) {
            Label dateSpanLabel = this.getView().getControl(CTRL_DATE_SPAN_LABEL);
            String dateRange = (String) closedCallBackEvent.getReturnData();
            this.cacheDateRange(dateRange);
            DateRange range = SerializationUtils.fromJsonString(dateRange, DateRange.class);
            dateSpanLabel.setText(range.getSpanDesc());
            //更新数据
            this.loadData();
        }
    }

    /**
     * Returns the result of initOrgviewAndOrg, and only sets the unit label when that succeeds.
     */
    private boolean init() {
        //初始化当前用户组织
        boolean inited = this.initOrgviewAndOrg();
        if (inited) {
            Label unitlabel = this.getControl("unitlabel");
            unitlabel.setText(String.format(ResManager.loadKDString("单位：%s", "MonEvaluationFormPlugin_1", "tmc-mon-mobile"), amountHandler.getUnitAlias()));
        }
        return inited;
    }

    /**
     * Default filter values run from the first day of the current year to the last day of the
     * current month.
     */
    private void loadFilterData() {
        this.getModel().setValue("startdate", DateUtils.getFirstDayOfCurYear());
        this.getModel().setValue("enddate", DateUtils.getLastDayOfCurMonth());
    }

    /**
     * Shows the data layout first, so a later empty or missing-rate outcome can switch it back to
     * the default picture.
     */
    private void loadData() {
        this.loadDataFp();
        Tab tab = this.getControl("tabap");
        String currentTab = tab.getCurrentTab();
        // Only the customer tab maps to "bd_customer". Every other tab key, including null,
        // queries "bd_supplier".
        String recPayerType = StringUtils.equals(KEY_TK_CUSTOM, currentTab) ? "bd_customer" : "bd_supplier";
        //查询数据不包含结束日期, 加1天
        Date startDate = this.getDateRange().getStartDate();
        // For example, a range ending on 31 March queries up to 1 April, so records dated 31 March
        // are included.
        Date endDate = DateUtils.getNextDay(this.getDateRange().getEndDate(), 1);
        Set<Long> orgIdList = this.getOrgIds();
        List<DynamicObject> evaluationList = FundFlowHelper.getBankJournalsJoinUser(recPayerType, orgIdList, startDate, endDate);
        if (evaluationList == null || evaluationList.isEmpty()) {
            this.loadNoDataFp();
        } else {
            // If any currency in the result has no exchange rate, nothing is ranked and the
            // missing-rate message is shown instead.
            Set<Long> currencySet = evaluationList.stream().map(journal -> journal.getLong("currency")).collect(Collectors.toSet());
            //校验币别汇率
            List<String> noExchangeRateCurrency = amountHandler.verifyExchangeRate(currencySet);
            if (!noExchangeRateCurrency.isEmpty()) {
                this.showExchangeRateException(noExchangeRateCurrency);
                this.loadNoExchangeFp();
                return;
            }
            // processData returns at most ten rows, already sorted and formatted.
            List<Map<String, Object>> dataList = this.processData(evaluationList);
            int size = dataList.size();
            this.loadListDataFlex(size);
            int num = 3;
            // The first three rows fill the podium and the rest fill the grid. For example, 7 rows
            // give 3 podium entries and 4 grid rows. With three or fewer rows the grid is not
            // rewritten, and loadListDataFlex hides it.
            if (size > num) {
                List<Map<String, Object>> podiumList = dataList.stream().limit(num).collect(Collectors.toList());
                List<Map<String, Object>> otherList = dataList.stream().skip(num).collect(Collectors.toList());
                this.loadPodiumData(podiumList);
                this.loadEntryEntity(otherList);
            } else {
                this.loadPodiumData(dataList);
            }
        }
    }

    /**
     * Expects the maps from processData, whose name, percent and amount values are Strings. Slots
     * beyond the list size keep their old text and are hidden by loadListDataFlex.
     */
    private void loadPodiumData(List<Map<String, Object>> dataList) {
        // 将前三名数据加载到界面相应的标签中
        if (dataList == null || dataList.isEmpty()) {
            return;
        }
        int size = dataList.size();
        Map<String, Object> firstMap = dataList.get(0);
        Label firstnamelabel = this.getControl("firstnamelabel");
        firstnamelabel.setText((String) firstMap.get("name"));
        Label firstpercentlabel = this.getControl("firstpercentlabel");
        firstpercentlabel.setText((String) firstMap.get("percent"));
        Label firstamountlabel = this.getControl("firstamountlabel");
        firstamountlabel.setText((String) firstMap.get("amount"));
        if (size > 1) {
            Map<String, Object> secondMap = dataList.get(1);
            Label secondnamelabel = this.getControl("secondnamelabel");
            secondnamelabel.setText((String) secondMap.get("name"));
            Label secondpercentlabel = this.getControl("secondpercentlabel");
            secondpercentlabel.setText((String) secondMap.get("percent"));
            Label secondamountlabel = this.getControl("secondamountlabel");
            secondamountlabel.setText((String) secondMap.get("amount"));
        }
        if (size > 2) {
            Map<String, Object> thirdMap = dataList.get(2);
            Label thirdnamelabel = this.getControl("thirdnamelabel");
            thirdnamelabel.setText((String) thirdMap.get("name"));
            Label thirdpercentlabel = this.getControl("thirdpercentlabel");
            thirdpercentlabel.setText((String) thirdMap.get("percent"));
            Label thirdamountlabel = this.getControl("thirdamountlabel");
            thirdamountlabel.setText((String) thirdMap.get("amount"));
        }
    }

    private void loadEntryEntity(List<Map<String, Object>> dataList) {
        if (dataList == null || dataList.isEmpty()) {
            return;
        }
        // Old rows are deleted, then new rows are created in one batch. Values are written with
        // setValueFast between beginInit and endInit, and updateView refreshes the grid once at
        // the end. Row i of the grid receives map i, so list order becomes grid order.
        IDataModel model = this.getModel();
        model.deleteEntryData(KEY_EVALUATION_ENTRY_ENTITY);
        model.beginInit();
        int size = dataList.size();
        model.batchCreateNewEntryRow(KEY_EVALUATION_ENTRY_ENTITY, size);
        DynamicObjectCollection journalEntryEntity = model.getEntryEntity(KEY_EVALUATION_ENTRY_ENTITY);
        DynamicProperty indexData = journalEntryEntity.getDynamicObjectType().getProperty("indexdata");
        DynamicProperty nameData = journalEntryEntity.getDynamicObjectType().getProperty("namedata");
        DynamicProperty amountData = journalEntryEntity.getDynamicObjectType().getProperty("amountdata");
        DynamicProperty percentData = journalEntryEntity.getDynamicObjectType().getProperty("percentdata");
        for (int i = 0; i < size; i++) {
            Map<String, Object> map = dataList.get(i);
            DynamicObject entry = journalEntryEntity.get(i);
            indexData.setValueFast(entry, map.get("index"));
            nameData.setValueFast(entry, map.get("name"));
            amountData.setValueFast(entry, map.get("amount"));
            percentData.setValueFast(entry, map.get("percent"));
        }
        model.endInit();
        this.getView().updateView(KEY_EVALUATION_ENTRY_ENTITY);
    }

    /**
     * Data layout: filters, paging, podium and list are visible, and the default picture is
     * hidden.
     */
    private void loadDataFp() {
        this.getView().setVisible(Boolean.TRUE, new String[]{"filterfp", "pagefp", "podiumfp", "listfp"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"defaultpicfp"});
    }

    /**
     * No-data layout: the podium and list are hidden and the default picture shows the "no data"
     * text.
     */
    private void loadNoDataFp() {
        this.getView().setVisible(Boolean.TRUE, new String[]{"filterfp", "pagefp", "defaultpicfp"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"podiumfp", "listfp"});
        Label defaultLabel = this.getControl("defaultlabel");
        defaultLabel.setText(ResManager.loadKDString("暂无数据", "MonEvaluationFormPlugin_4", "tmc-mon-mobile"));
    }

    /**
     * Same layout as the no-data case, but with the message asking to maintain exchange rates.
     */
    private void loadNoExchangeFp() {
        this.getView().setVisible(Boolean.TRUE, new String[]{"filterfp", "pagefp", "defaultpicfp"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"podiumfp", "listfp"});
        Label defaultLabel = this.getControl("defaultlabel");
        defaultLabel.setText(ResManager.loadKDString("请维护汇率", "MonEvaluationFormPlugin_5", "tmc-mon-mobile"));
    }

    /**
     * Shows one podium slot per row up to three, and the list only when there are more than three
     * rows. For example, size 2 shows onefp and twofp and hides threefp and listfp. onefp is never
     * hidden here.
     */
    private void loadListDataFlex(int size) {
        if (size == 0) {
            this.loadNoDataFp();
        }
        if (size > 0) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"onefp"});
        }
        if (size > 1) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"twofp"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"twofp"});
        }
        if (size > 2) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"threefp"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"threefp"});
        }
        if (size > 3) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"listfp"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"listfp"});
        }
    }

    /**
     * Drops records whose name or amount is null and converts each amount by its currency. It then
     * sums amounts per name, sorts by total in descending order, and folds everything after the
     * ninth name into one "其他" row. Finally it adds a 1-based index, a percent string and a
     * formatted amount to each row.
     */
    private List<Map<String, Object>> processData(List<DynamicObject> dyList) {
        List<Map<String, Object>> dataList = new ArrayList<>();
        dyList.forEach(dy -> {
            long currencyId = dy.getLong("currency");
            BigDecimal amount = dy.getBigDecimal("amount");
            String name = dy.getString("name");
            if (name != null && amount != null) {
                Map<String, Object> dataMap = new HashMap<>(4);
                dataMap.put("name", name);
                dataMap.put("amount", amountHandler.convertByCurrency(currencyId, amount));
                dataList.add(dataMap);
            }
        });
        List<Map<String, Object>> resultList = new ArrayList<>();
        // groupingBy loses the query order, so the later sort fixes the order, and ties keep
        // whatever order the map gives.
        Map<String, List<Map<String, Object>>> listMap = dataList.stream().collect(Collectors.groupingBy(v -> (String) v.get("name")));
        listMap.keySet().forEach(key -> {
            Map<String, Object> resultMap = new HashMap<>(4);
            List<Map<String, Object>> valueList = listMap.get(key);
            BigDecimal amount = valueList.stream().map(v -> (BigDecimal) v.get("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            resultMap.put("name", key);
            resultMap.put("amount", amount);
            resultList.add(resultMap);
        });
        List<Map<String, Object>> list;
        int topNum = 9;
        int size = resultList.size();
        // The total is taken over all names before any are folded into "其他", so the ten
        // percentages together cover the full total.
        BigDecimal totalAmount = resultList.stream().map(v -> (BigDecimal) v.get("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        resultList.sort((a, b) -> ((BigDecimal)b.get("amount")).compareTo((BigDecimal)a.get("amount")));
        // For example, 12 names give the top 9 plus one "其他" row holding the sum of the last 3,
        // which makes 10 rows.
        if (size > topNum) {
            List<Map<String, Object>> firstList = resultList.stream().limit(topNum).collect(Collectors.toList());
            List<Map<String, Object>> secondList = resultList.stream().skip(topNum).collect(Collectors.toList());
            Map<String, Object> resultMap = new HashMap<>(4);
            BigDecimal amount = secondList.stream().map(v -> (BigDecimal) v.get("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            resultMap.put("name", ResManager.loadKDString("其他", "MonEvaluationFormPlugin_2", "tmc-mon-mobile"));
            resultMap.put("amount", amount);
            firstList.add(resultMap);
            list = firstList;
        } else {
            list = resultList;
        }
        for (int i = 0; i < list.size(); i++) {
            Map<String, Object> map = list.get(i);
            BigDecimal amount = (BigDecimal) map.get("amount");
            String percentStr = "0.00%";
            // A row with a zero or negative amount shows "0.00%". Otherwise the percent is amount
            // × 100 / total, rounded half-up to two places. For example, 250 of 1000 gives
            // "25.00%".
            if (amount.compareTo(BigDecimal.ZERO) > 0) {
                BigDecimal percent = amount.multiply(new BigDecimal("100")).divide(totalAmount, 2, RoundingMode.HALF_UP);
                percentStr = percent + "%";
            }
            map.put("index", i + 1);
            map.put("percent", percentStr);
            // The amount is replaced by its formatted form, which is why later code casts it to
            // String.
            map.put("amount", amountHandler.formatAmount(amount));
        }
        return list;
    }

    /**
     * Shows the description of the range that getDateRange resolves, which may be the
     * current-month default.
     */
    protected void initDateRangePanel() {
        IDateRange dateRange = this.getDateRange();
        Label dateSpanLabel = this.getView().getControl(CTRL_DATE_SPAN_LABEL);
        dateSpanLabel.setText(dateRange.getSpanDesc());
    }

    /**
     * Opens the range picker as a bottom-positioned modal and passes the current range JSON. The
     * choice comes back through closedCallBack under ACTIONID_DATERANGE.
     */
    protected void showDateSpanSelectModalPage() {
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId("mon_m_daterange_select");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.getOpenStyle().setCustParam(Collections.singletonMap("position", "bottom"));
        parameter.setCloseCallBack(new CloseCallBack(this, ACTIONID_DATERANGE));
        parameter.setCustomParam("dateRange", this.getDateRangeStr());
        this.getView().showForm(parameter);
    }

    /**
     * The page cache is the only store of the selected range between requests.
     */
    protected void cacheDateRange(String dateRangeStr) {
        this.getPageCache().put(CACHE_DATE_RANGE, dateRangeStr);
    }

    /**
     * Resolves the range in this order: page cache, then the "dateRange" show parameter (cached
     * for later calls), then the current-month default (not cached).
     */
    public DateRange getDateRange() {
        String dateRangeJson = this.getPageCache().get(CACHE_DATE_RANGE);
        if (dateRangeJson == null) {
            dateRangeJson = (String) this.getView().getFormShowParameter().getCustomParam("dateRange");
            if (StringUtils.isBlank(dateRangeJson)) {
                return DateRangeEnum.CURRENT_MONTH.toDateRange();
            }
            this.cacheDateRange(dateRangeJson);
        }

        return SerializationUtils.fromJsonString(dateRangeJson, DateRange.class);
    }

    /**
     * Unlike getDateRange, this skips the show parameter. An empty cache yields the current-month
     * range as JSON.
     */
    protected String getDateRangeStr() {
        String dateRangeJson = this.getPageCache().get(CACHE_DATE_RANGE);
        if (StringUtils.isBlank(dateRangeJson)) {
            return SerializationUtils.toJsonString(DateRangeEnum.CURRENT_MONTH.toDateRange());
        }
        return dateRangeJson;
    }
}
