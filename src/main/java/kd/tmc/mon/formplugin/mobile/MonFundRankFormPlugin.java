/*
 * Builds a mobile ranking of single bank journal transactions for the chosen organizations and
 * date range, with one tab ranking income and one ranking expense. Form creation, tab switches,
 * changes to orgf7 and the date picker's return all lead to loadData. loadData queries journals
 * and their first entry rows, checks exchange rates, builds one row per journal, sorts the rows
 * and writes them into the card entry. The date range is kept as JSON in the page cache, seeded
 * from the opening parameter or defaulting to the current month, and replaced when the picker
 * modal closes. Three panel states are toggled: list, no data, and missing exchange rate.
 */
package kd.tmc.mon.formplugin.mobile;

import java.math.BigDecimal;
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
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.mon.formplugin.mobile.daterange.DateRange;
import kd.tmc.mon.formplugin.mobile.daterange.DateRangeEnum;
import kd.tmc.mon.formplugin.mobile.daterange.IDateRange;
import kd.tmc.mon.formplugin.mobile.manager.page.PageShowHelper;
import kd.tmc.mon.mobile.business.FundFlowHelper;
import kd.tmc.mon.mobile.utils.DateUtils;

/**
 * 资金收支排行
 */
public class MonFundRankFormPlugin extends AbstractBasicFormPlugin {

    private static final String ACTIONID_DATERANGE = "ACTIONID_DATERANGE"; // 时间跨度回传

    private final static String CTRL_DATE_SPAN_PANEL = "date_range_panel";
    private final static String CTRL_DATE_SPAN_LABEL = "date_span_panel_label";

    /**
     * Page-cache key holding the selected date range as a DateRange JSON string; getDateRange and
     * getDateRangeStr read it.
     */
    private static final String CACHE_DATE_RANGE = "CACHE_DATE_RANGE_0";

    private static final String KEY_FUND_RANK_ENTRY_ENTITY = "fundrankentry";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 初始化
        boolean initResult = init();

        // On failure the date label is never set and no query runs; the form shows only the error
        // and the no-data panel.
        if (!initResult) {
            // 初始化失败时显示无数据
            getView().showErrorNotification(ResManager.loadKDString("初始化失败。", "MonFundRankFormPlugin_0", "tmc-mon-mobile"));
            loadNoDataFp();
            return;
        }

        // 初始化时间跨度
        initDateRangePanel();

        String tabKey = (String) this.getView().getFormShowParameter().getCustomParam("tabKey");
        if (tabKey != null) {
            Tab tab = this.getControl("tabap");
            // The inrank branch only switches to the income tab and makes no direct loadData call;
            // any other non-null key switches to the expense tab and loads.
            if (StringUtils.equals("inrank", tabKey)) {
                tab.activeTab("fundintab");
            } else {
                tab.activeTab("fundouttab");
                loadData();
            }
        } else {
            loadData();
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        this.addClickListeners(CTRL_DATE_SPAN_PANEL);

        Tab tab = this.getControl("tabap");
        // Every tab switch reloads, because loadData picks the amount field and direction from the
        // current tab.
        tab.addTabSelectListener(evt -> {
            this.loadData();
        });

        CardEntry cardEntry = this.getControl(KEY_FUND_RANK_ENTRY_ENTITY);
        cardEntry.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowClick(RowClickEvent evt) {
                int row = evt.getRow();
                DynamicObjectCollection entryEntity = getModel().getEntryEntity(KEY_FUND_RANK_ENTRY_ENTITY);
                // The row index maps directly to the entry collection, since loadEntryEntity fills
                // rows in ranking order; iddata holds the journal id.
                DynamicObject dynamicObject = entryEntity.get(row);
                String id = dynamicObject.getString("iddata");
                // 跳转资金流水列表
                PageShowHelper pageShowHelper = new PageShowHelper(MonFundRankFormPlugin.this);
                pageShowHelper.jumpToFundTrafficJournalPage(id, "cas_bankjournal");
            }
        });
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if (StringUtils.equals("orgf7", name)) {
            loadData();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();

        // This is a substring test on the constant, so it matches the full panel key and also any
        // key that is a substring of it.
        if (CTRL_DATE_SPAN_PANEL.contains(key)) {
            showDateSpanSelectModalPage();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        if (ACTIONID_DATERANGE.contains(actionId) && closedCallBackEvent.getReturnData() != null) {
            Label dateSpanLabel = this.getView().getControl(CTRL_DATE_SPAN_LABEL);
            String dateRange = (String) closedCallBackEvent.getReturnData();
            // The new range is cached before loadData so that getDateRange inside loadData reads
            // the picked range rather than the old one.
            this.cacheDateRange(dateRange);
            DateRange range = SerializationUtils.fromJsonString(dateRange, DateRange.class);
            dateSpanLabel.setText(range.getSpanDesc());
            this.loadData();
        }
    }

    private boolean init() {
        boolean inited = this.initOrgviewAndOrg();
        if (inited) {
            Label unitLabel = this.getControl("unitlabel");
            // The unit alias comes from amountHandler, which the base class is expected to have
            // prepared during initOrgviewAndOrg.
            unitLabel.setText(String.format(ResManager.loadKDString("单位：%s", "MonFundRankFormPlugin_1", "tmc-mon-mobile"), amountHandler.getUnitAlias()));
        }
        return inited;
    }

    private void loadData() {
        // The list panels are shown up front; the exchange-rate and empty-result paths below
        // replace this with the placeholder panel.
        this.loadDataFp();

        // 需要查询的字段
        final String amountField;

        Tab tab = this.getControl("tabap");
        String currentTab = tab.getCurrentTab();
        if (StringUtils.equals("fundintab", currentTab)) {
            // 按收入排行
            amountField = "debitamount";
        } else {
            // 按支出排行
            amountField = "creditamount";
        }
        // Direction "1" pairs with debitamount for income and "2" with creditamount for expense;
        // only journals whose direction matches are ranked.
        String direction = StringUtils.equals("fundintab", currentTab) ? "1" : "2";
        Set<Long> orgIdList = this.getOrgIds();
        Date startDate = this.getDateRange().getStartDate();
        // The day after the range end is passed as the end date, so a range ending on the 30th
        // passes the 31st, keeping the whole last day inside the query.
        Date endDate = DateUtils.getNextDay(this.getDateRange().getEndDate(), 1);

        // 查询银行流水
        List<DynamicObject> journalList = FundFlowHelper.getBankJournals(orgIdList, startDate, endDate);
        // 银行流水id
        List<Long> journalIdList = journalList.stream().map(journal -> journal.getLong("id")).collect(Collectors.toList());

        // 查询银行流水分录
        List<DynamicObject> journalEntryList = this.queryJournalEntryList(journalIdList);
        // 注意：同一流水有多行分录时只保留第一行，可能会丢用途数据
        Map<Long, DynamicObject> journalEntryMap = journalEntryList.stream().collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("billid"), dynamicObject -> dynamicObject, (dy1, dy2) -> dy1));

        // 校验币别汇率是否已维护
        Set<Long> currencySet = journalList.stream().map(journal -> journal.getLong("currency")).collect(Collectors.toSet());
        // verifyExchangeRate returns the currencies lacking a rate; any such currency aborts the
        // load before rows are built, because amounts could not be converted for sorting.
        List<String> noExchangeRateCurrency = amountHandler.verifyExchangeRate(currencySet);
        if (!noExchangeRateCurrency.isEmpty()) {
            showExchangeRateException(noExchangeRateCurrency);
            loadNoExchangeFp();
            return;
        }

        // 组装卡片entry数据
        List<Map<String, Object>> list = new ArrayList<>();
        journalList.forEach(journal -> {
            if (StringUtils.equals(direction, journal.getString("direction"))) {
                long journalId = journal.getLong("id");
                DynamicObject journalEntry = journalEntryMap.get(journalId);

                // The raw amount in the journal's own currency; it is formatted for display, while
                // the converted value is used only for ranking.
                BigDecimal amount = journal.getBigDecimal(amountField);

                String use;
                if (journalEntry != null && StringUtils.isNotEmpty(journalEntry.getString("e_fundflowitem.name"))) {
                    use = journalEntry.getString("e_fundflowitem.name");
                } else {
                    use = ResManager.loadKDString("未标明用途", "MonFundRankFormPlugin_2", "tmc-mon-mobile");
                }

                Map<String, Object> row = new HashMap<>();
                row.put("id", journalId);
                row.put("use", use);
                row.put("orgName", journal.getString("orgName"));
                row.put("date", journal.getDate("bookdate"));
                row.put("dateText", DateUtils.formatString(journal.getDate("bookdate"), "yyyy.MM.dd"));
                // The converted amount is the ranking key, so journals in different currencies
                // compare on one scale.
                row.put("amount", amountHandler.convertByCurrency(journal.getLong("currency"), amount));
                row.put("amountText", amountHandler.formatAmount(journal.getString("currency.sign"), amountHandler.getAmtPrecision(), amount));
                list.add(row);
            }
        });

        // 按照单笔金额降序排序，相同金额按日期倒序排列
        List<Map<String, Object>> resultList = new ArrayList<>();
        // Rows are grouped by exact amount value, keys sorted descending, then each group of ties
        // sorted by booking date descending. For amounts 500 on the 3rd, 300, and 500 on the 9th,
        // the order becomes 500 on the 9th, 500 on the 3rd, then 300.
        Map<Object, List<Map<String, Object>>> map = list.stream().collect(Collectors.groupingBy(v -> v.get("amount")));
        List<Object> keyList = new ArrayList<>(map.keySet());
        keyList.sort((a, b) -> ((BigDecimal) b).compareTo((BigDecimal) a));
        keyList.forEach(k -> {
            List<Map<String, Object>> mapList = map.get(k);
            if (mapList.size() > 1) {
                mapList.sort((a, b) -> ((Date) b.get("date")).compareTo((Date) a.get("date")));
            }
            resultList.addAll(mapList);
        });

        // 查询后判断列表数据是否为空
        if (resultList.isEmpty()) {
            // The old entry rows are not deleted here; hiding listfp is what clears the screen.
            loadNoDataFp();
            return;
        }

        this.loadEntryEntity(resultList);
    }

    private void loadEntryEntity(List<Map<String, Object>> dataList) {
        if (dataList == null || dataList.isEmpty()) {
            return;
        }

        IDataModel model = this.getModel();
        // Previous rows are removed first so the new ranking fully replaces the earlier result
        // rather than appending to it.
        model.deleteEntryData(KEY_FUND_RANK_ENTRY_ENTITY);

        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        // 滚动条放在最顶上
        clientViewProxy.invokeControlMethod(KEY_FUND_RANK_ENTRY_ENTITY, "setCardScrollBartoTop", new Object[]{true});

        // The rows are created and filled inside beginInit/endInit, using setValueFast on property
        // handles fetched once. updateView then pushes the finished entry to the client.
        model.beginInit();

        int size = dataList.size();
        // All rows are created in one batch so that index i of the collection lines up with index
        // i of dataList.
        model.batchCreateNewEntryRow(KEY_FUND_RANK_ENTRY_ENTITY, size);
        DynamicObjectCollection journalEntryEntity = model.getEntryEntity(KEY_FUND_RANK_ENTRY_ENTITY);

        DynamicProperty idData = journalEntryEntity.getDynamicObjectType().getProperty("iddata");
        DynamicProperty dateTextData = journalEntryEntity.getDynamicObjectType().getProperty("datetextdata");
        DynamicProperty useData = journalEntryEntity.getDynamicObjectType().getProperty("usedata");
        DynamicProperty orgNameData = journalEntryEntity.getDynamicObjectType().getProperty("orgnamedata");
        DynamicProperty amountTextData = journalEntryEntity.getDynamicObjectType().getProperty("amounttextdata");

        for (int i = 0; i < size; i++) {
            Map<String, Object> map = dataList.get(i);
            DynamicObject entry = journalEntryEntity.get(i);

            idData.setValueFast(entry, map.get("id"));
            dateTextData.setValueFast(entry, map.get("dateText"));
            useData.setValueFast(entry, map.get("use"));
            orgNameData.setValueFast(entry, map.get("orgName"));
            amountTextData.setValueFast(entry, map.get("amountText"));
        }

        model.endInit();
        this.getView().updateView(KEY_FUND_RANK_ENTRY_ENTITY);
    }

    private void loadDataFp() {
        // listfp and defaultpicfp are mutually exclusive: the list shows when data loads, the
        // placeholder picture otherwise.
        this.getView().setVisible(Boolean.TRUE, "filterfp", "pagefp", "listfp");
        this.getView().setVisible(Boolean.FALSE, "defaultpicfp");
    }

    private void loadNoDataFp() {
        this.getView().setVisible(Boolean.TRUE, "filterfp", "pagefp", "defaultpicfp");
        this.getView().setVisible(Boolean.FALSE, "listfp");
        Label label = this.getControl("defaultlabel");
        // The no-data and missing-rate states share the same panel and label and differ only in
        // the text shown.
        label.setText(ResManager.loadKDString("暂无数据", "MonFundRankFormPlugin_5", "tmc-mon-mobile"));
    }

    private void loadNoExchangeFp() {
        this.getView().setVisible(Boolean.TRUE, "filterfp", "pagefp", "defaultpicfp");
        this.getView().setVisible(Boolean.FALSE, "listfp");
        Label label = this.getControl("defaultlabel");
        label.setText(ResManager.loadKDString("请维护汇率", "MonFundRankFormPlugin_6", "tmc-mon-mobile"));
    }

    private List<DynamicObject> queryJournalEntryList(List<Long> journalIdList) {
        QFilter idsFilter = new QFilter("billid", "in", journalIdList);
        // Only entry rows with sequence 0 or 1 are fetched, so each journal yields at most two
        // rows; loadData keeps whichever row for a billid arrives first.
        QFilter firstFilter = new QFilter("e_seq", "in", new int[]{0, 1});
        // Only billid and the fund flow item name are selected; the name becomes the row's use
        // text, or the unspecified-use text when it is absent.
        return QueryServiceHelper.query("cas_bankjournalentry", "billid,e_fundflowitem.name", new QFilter[]{idsFilter, firstFilter});
    }

    protected void initDateRangePanel() {
        IDateRange dateRange = this.getDateRange();
        Label dateSpanLabel = this.getView().getControl(CTRL_DATE_SPAN_LABEL);
        // The label shows the description of whichever range getDateRange resolves: cached,
        // opening parameter, or current month.
        dateSpanLabel.setText(dateRange.getSpanDesc());
    }

    protected void showDateSpanSelectModalPage() {

        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId("mon_m_daterange_select");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The picker opens as a bottom modal and returns through closedCallBack under
        // ACTIONID_DATERANGE, carrying the new range as a JSON string.
        parameter.getOpenStyle().setCustParam(Collections.singletonMap("position", "bottom"));
        parameter.setCloseCallBack(new CloseCallBack(this, ACTIONID_DATERANGE));
        // The current range is passed so the picker can start from the selection already in
        // effect.
        parameter.setCustomParam("dateRange", this.getDateRangeStr());
        this.getView().showForm(parameter);
    }

    protected void cacheDateRange(String dateRangeStr) {
        this.getPageCache().put(CACHE_DATE_RANGE, dateRangeStr);
    }

    /**
     * Lookup order is page cache, then the dateRange opening parameter (copied into the cache on
     * first use), then the current month. The current-month default is not cached and is rebuilt
     * on each call.
     */
    public DateRange getDateRange() {
        String dateRangeJson = this.getPageCache().get(CACHE_DATE_RANGE);
        if (dateRangeJson == null) {
            dateRangeJson = (String) this.getView().getFormShowParameter().getCustomParam("dateRange");
            if (dateRangeJson == null) {
                return DateRangeEnum.CURRENT_MONTH.toDateRange();
            } else {
                this.cacheDateRange(dateRangeJson);
            }
        }

        return SerializationUtils.fromJsonString(dateRangeJson, DateRange.class);
    }

    protected String getDateRangeStr() {
        String dateRangeJson = this.getPageCache().get(CACHE_DATE_RANGE);
        if (dateRangeJson == null) {
            // With nothing cached this serializes the current-month default, matching what
            // getDateRange returns when no opening parameter exists.
            return SerializationUtils.toJsonString(DateRangeEnum.CURRENT_MONTH.toDateRange());
        } else {
            return dateRangeJson;
        }
    }
}
