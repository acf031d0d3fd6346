/*
 * Ranks financial institutions by amount for the selected organizations, business range and date
 * range, and shows them as a three-place podium with a scrolling list below it. On creation the
 * form sets up organization data, the date label and the default filters, then calls loadData.
 * loadData picks one of five queries by business range, checks exchange rates, converts and merges
 * the amounts by name in processData, and fills the podium labels and the entry rows. The date
 * range is kept as JSON in the page cache: the modal picker writes it through closedCallBack, and
 * every query reads it through getDateRange. Changing the organization or business range field
 * reloads the data.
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

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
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
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.mon.formplugin.mobile.daterange.DateRange;
import kd.tmc.mon.formplugin.mobile.daterange.DateRangeEnum;
import kd.tmc.mon.formplugin.mobile.daterange.IDateRange;
import kd.tmc.mon.mobile.business.FundFlowHelper;
import kd.tmc.mon.mobile.utils.DateUtils;

public class MonFinEvaluationFormPlugin extends AbstractBasicFormPlugin{

    /**
     * Action id given to the date picker's CloseCallBack so that closedCallBack can tell its
     * return from other closed forms.
     */
    private static final String ACTIONID_DATERANGE = "ACTIONID_DATERANGE";
    private static final String CTRL_DATE_SPAN_PANEL = "date_range_panel";
    private static final String CTRL_DATE_SPAN_LABEL = "date_span_panel_label";
    /**
     * Page-cache key under which the current date range is stored as a JSON-serialized DateRange.
     */
    private static final String CACHE_DATE_RANGE = "CACHE_DATE_RANGE_0";
    /**
     * Key of the entry entity that lists the institutions ranked fourth and lower.
     */
    private static final String KEY_FIN_EVALUATION_ENTRY_ENTITY = "finevaluationentry";


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        //初始化公共数据
        boolean initResult = this.init();

        // When organization setup fails, nothing else is initialized and no query runs; the user
        // sees the error and the no-data layout.
        if (!initResult) {
            this.getView().showErrorNotification(ResManager.loadKDString("初始化失败。", "MonFinEvaluationFormPlugin_0", "tmc-mon-mobile"));
            this.loadNoDataFp();
            return;
        }

        //初始化日期面板样式
        this.initDateRangePanel();

        //初始化过滤条件
        this.loadFilterData();

        // Runs last, so the date label and the default business range "01" are already in place
        // when the first query runs.
        this.loadData();
    }

    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        // String.contains on the constant, so a click on the date panel, whose key equals the
        // constant, opens the picker.
        if (CTRL_DATE_SPAN_PANEL.contains(key)) {
            this.showDateSpanSelectModalPage();
        }

    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Return data is null when the picker closes without a choice; in that case the range and
        // the data are left as they were.
        if (ACTIONID_DATERANGE.contains(actionId) && closedCallBackEvent.getReturnData() != null) {
            Label dateSpanLabel = this.getView().getControl(CTRL_DATE_SPAN_LABEL);
            String dateRange = (String)closedCallBackEvent.getReturnData();
            // The range is cached before loadData runs because each query reads it back from the
            // page cache through getDateRange.
            this.cacheDateRange(dateRange);
            DateRange range = SerializationUtils.fromJsonString(dateRange, DateRange.class);
            dateSpanLabel.setText(range.getSpanDesc());
            //加载数据
            this.loadData();
        }
    }

    private boolean init(){
        //初始化公共数据
        boolean inited = this.initOrgviewAndOrg();
        // The unit label is set only after organization setup succeeds, because its text comes
        // from amountHandler's unit alias.
        if (inited){
            ((Label)this.getControl("unitlabel")).setText(String.format(ResManager.loadKDString("单位：%s", "MonFinEvaluationFormPlugin_1", "tmc-mon-mobile"), amountHandler.getUnitAlias()));
        }
        return inited;
    }


    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{CTRL_DATE_SPAN_PANEL});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();

        // A change to either the organization field or the business range field re-runs the whole
        // query and rendering pipeline.
        if (StringUtils.equals("orgf7", name)) {
            this.loadData();
        }

        if (StringUtils.equals("businessrangef7", name)) {
            this.loadData();
        }
    }


    private void loadFilterData(){
        // Default filter values are the first day of the current year to the last day of the
        // current month. Business range "01" falls to the default branch of loadOrgansData, which
        // queries bank journals.
        this.getModel().setValue("startdate", DateUtils.getFirstDayOfCurYear());
        this.getModel().setValue("enddate", DateUtils.getLastDayOfCurMonth());
        this.getModel().setValue("businessrangef7", "01");
    }

    private void loadData(){

        // Shows the data layout first; the empty and missing-rate branches below then switch it
        // back to the placeholder panel.
        this.loadDataFp();
        //按业务范围加载机构数据
        List<DynamicObject> evaluationList = this.loadOrgansData();

        if (evaluationList == null || evaluationList.isEmpty()){
            this.loadNoDataFp();
            return;
        }

        //计算需要的币种集合
        Set<Long> currencySet = evaluationList.stream().map(journal -> journal.getLong("currency")).collect(Collectors.toSet());

        // Amounts in several currencies are converted before they are added up, so loading stops
        // here if any currency in the result is reported as lacking a rate.
        List<String> noExchangeRateCurrency = amountHandler.verifyExchangeRate(currencySet);

        if (!noExchangeRateCurrency.isEmpty()) {
            this.showExchangeRateException(noExchangeRateCurrency);
            this.loadNoExchangeFp();
            return;
        }

        List<Map<String, Object>> dataList = this.processData(evaluationList);

        int size = dataList.size();
        //根据数量动态展示
        this.loadListDataFlex(size);

        // The first three ranked entries fill the podium. Anything beyond them goes to the entry
        // list and keeps the index set in processData. With ten entries, the podium gets indexes 1
        // to 3 and the list gets rows 4 to 10.
        int num = 3;
        if (size > num){
            List<Map<String, Object>> podiumList = dataList.stream().limit(num).collect(Collectors.toList());
            List<Map<String, Object>> otherList = dataList.stream().skip(num).collect(Collectors.toList());
            //第4个后的数据，展示在其他流水实体中
            this.loadPodiumData(podiumList);
            this.loadEntryEntity(otherList);
        }else{
            this.loadPodiumData(dataList);
        }

    }

    /**
     * 加载机构数据
     */
    private List<DynamicObject> loadOrgansData() {

        // Business range codes: "02" credit limits, "03" loans, "04" payable bills, "05"
        // discounted bills; "01" and any other code use bank journals.
        String businessRange = this.getBusinessRange();
        switch (businessRange) {
            case "02":  //授信
                return this.queryEvaluationListByCreditLimit();
            case "03":  //借款
                return this.queryEvaluationListByLoan();
            case "04": //应付票据
                return this.queryEvaluationListByPayableBill();
            case "05": //票据贴现
                return this.queryEvaluationListByDraftTradeBill();
            default: //账户流水
                return this.queryEvaluationListByBankJournal();
        }
    }

    /**
     * 加载领奖台数据
     */
    private void loadPodiumData(List<Map<String, Object>> dataList){
        // Fills the first place, then the second and third only when the list has that many
        // entries. Place labels not reached keep their old text, but loadListDataFlex hides their
        // panels.
        if(dataList == null || dataList.isEmpty()){
            return;
        }
        //设置奖牌上的名称、金额、占比
        int size = dataList.size();

        // The map values are cast to String, so processData must already have replaced the amount
        // with its formatted form and the percent with text.
        Map<String, Object> firstMap = dataList.get(0);
        ((Label)this.getControl("firstnamelabel")).setText((String)firstMap.get("name"));
        ((Label)this.getControl("firstpercentlabel")).setText((String)firstMap.get("percent"));
        ((Label)this.getControl("firstamountlabel")).setText((String)firstMap.get("amount"));

        if (size > 1){
            Map<String, Object> secondMap = dataList.get(1);
            ((Label)this.getControl("secondnamelabel")).setText((String)secondMap.get("name"));
            ((Label)this.getControl("secondpercentlabel")).setText((String)secondMap.get("percent"));
            ((Label)this.getControl("secondamountlabel")).setText((String)secondMap.get("amount"));
        }
        if (size > 2){
            Map<String, Object> thirdMap = dataList.get(2);
            ((Label)this.getControl("thirdnamelabel")).setText((String)thirdMap.get("name"));
            ((Label)this.getControl("thirdpercentlabel")).setText((String)thirdMap.get("percent"));
            ((Label)this.getControl("thirdamountlabel")).setText((String)thirdMap.get("amount"));
        }

    }

    /**
     * 加载流水实体
     */
    private void loadEntryEntity(List<Map<String, Object>> dataList){
        // An empty or null list leaves the existing entry rows untouched.
        if(dataList == null || dataList.isEmpty()){
            return;
        }

        IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
        // Scrolls the card list back to the top so a reload does not open partway down the new
        // rows.
        clientViewProxy.invokeControlMethod(KEY_FIN_EVALUATION_ENTRY_ENTITY, "setCardScrollBartoTop", new Object[]{true});

        IDataModel model = this.getModel();
        // Old rows are removed first so that row i of the new entity lines up with element i of
        // dataList.
        model.deleteEntryData(KEY_FIN_EVALUATION_ENTRY_ENTITY);
        // beginInit and endInit bracket the bulk fill so the rows are written in init mode rather
        // than as ordinary field edits; setValueFast writes straight to the row objects.
        model.beginInit();

        //创建流水实体行数据
        int size = dataList.size();
        model.batchCreateNewEntryRow(KEY_FIN_EVALUATION_ENTRY_ENTITY, size);

        //填充流水实体数据
        DynamicObjectCollection journalEntryEntity = model.getEntryEntity(KEY_FIN_EVALUATION_ENTRY_ENTITY);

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
        // The rows were filled in init mode, so the entry control is refreshed explicitly to show
        // them on the client.
        this.getView().updateView(KEY_FIN_EVALUATION_ENTRY_ENTITY);
    }


    /**
     * 加载页面有数据的布局面板
     */
    private void loadDataFp() {
        // Shows the filter, podium and list panels and hides the placeholder picture panel.
        this.getView().setVisible(Boolean.TRUE, new String[]{"filterfp", "podiumfp", "listfp"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"defaultpicfp"});
    }

    /**
     * 加载页面无数据的布局面板
     */
    private void loadNoDataFp() {
        // The no-data and missing-rate layouts differ only in the placeholder label text.
        this.getView().setVisible(Boolean.TRUE, new String[]{"filterfp", "defaultpicfp"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"podiumfp", "listfp"});
        ((Label)this.getControl("defaultlabel")).setText(ResManager.loadKDString("暂无数据", "MonFinEvaluationFormPlugin_4", "tmc-mon-mobile"));
    }

    /**
     * 加载页面未维护汇率出错的布局面板
     */
    private void loadNoExchangeFp() {
        this.getView().setVisible(Boolean.TRUE, new String[]{"filterfp", "defaultpicfp"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"podiumfp", "listfp"});
        ((Label)this.getControl("defaultlabel")).setText(ResManager.loadKDString("请维护汇率", "MonFinEvaluationFormPlugin_5", "tmc-mon-mobile"));
    }


    /**
     * 根据机构评估数显示领奖台位数及流水
     */
    private void loadListDataFlex(int size) {
        // A size of 0 gives the no-data layout. Each higher count shows one more podium place, and
        // the list panel appears only above three. Example: size 2 shows onefp and twofp and hides
        // threefp and listfp.
        if(size == 0){
            this.loadNoDataFp();
        }

        if(size > 0){
            this.getView().setVisible(Boolean.TRUE, new String[]{"onefp"});
        }

        if(size > 1){
            this.getView().setVisible(Boolean.TRUE, new String[]{"twofp"});
        }else{
            this.getView().setVisible(Boolean.FALSE, new String[]{"twofp"});
        }

        if(size > 2){
            this.getView().setVisible(Boolean.TRUE, new String[]{"threefp"});
        }else{
            this.getView().setVisible(Boolean.FALSE, new String[]{"threefp"});
        }
        if(size > 3){
            this.getView().setVisible(Boolean.TRUE, new String[]{"listfp"});
        }else{
            this.getView().setVisible(Boolean.FALSE, new String[]{"listfp"});
        }
    }


    /**
     * 加载处理数据
     */
    private List<Map<String, Object>> processData(List<DynamicObject> dyList) {
        //合并相同机构名称的金额
        List<Map<String, Object>> dataList = new ArrayList<>();

        // Records with a null name or null amount are dropped. The left joins in the loan and bill
        // queries leave the name null when no bank account matches, so those amounts never reach
        // the ranking.
        dyList.forEach(dy -> {
            long currencyId = dy.getLong("currency");
            BigDecimal amount = dy.getBigDecimal("amount");
            String name = dy.getString("name");

            if (name!= null && amount != null){
                Map<String, Object> dataMap = new HashMap<>(4);
                dataMap.put("name", name);
                //将金额按汇率折算为本位币
                dataMap.put("amount", amountHandler.convertByCurrency(currencyId, amount));
                dataList.add(dataMap);
            }
        });
      
        List<Map<String, Object>> resultList = new ArrayList<>();
        // The queries group by name and currency, so one institution can come back once per
        // currency. Grouping here by name alone merges those rows after each amount has been
        // converted.
        Map<String, List<Map<String, Object>>> listMap = dataList.stream().collect(Collectors.groupingBy(v -> (String) v.get("name")));

        listMap.keySet().forEach(key -> {
            Map<String, Object> resultMap = new HashMap<>(4);
            List<Map<String, Object>> valueList = listMap.get(key);
            BigDecimal amount = valueList.stream().map(v -> (BigDecimal) v.get("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            resultMap.put("name", key);
            resultMap.put("amount", amount);
            resultList.add(resultMap);
        });

        // At most nine institutions are kept by name; the rest are summed into one "other" entry,
        // so the result has at most ten entries.
        int topNum = 9;
        int size = resultList.size();
        // The total is taken over every merged institution before the list is cut, so each
        // percentage is a share of the full amount and the "other" entry carries the remaining
        // share.
        BigDecimal totalAmount = resultList.stream().map(v -> (BigDecimal) v.get("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        //按金额降序排序
        Collections.sort(resultList, (a, b) -> ((BigDecimal) b.get("amount")).compareTo((BigDecimal) a.get("amount")));

        List<Map<String, Object>> list;
        if (size > topNum) {
            List<Map<String, Object>> firstList = resultList.stream().limit(topNum).collect(Collectors.toList());
            List<Map<String, Object>> secondList = resultList.stream().skip(topNum).collect(Collectors.toList());
            Map<String, Object> resultMap = new HashMap<>(4);
            BigDecimal amount = secondList.stream().map(v -> (BigDecimal) v.get("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            resultMap.put("name", ResManager.loadKDString("其他", "MonFinEvaluationFormPlugin_2", "tmc-mon-mobile"));
            resultMap.put("amount", amount);
            firstList.add(resultMap);
            list = firstList;
        } else {
            list = resultList;
        }

        //增加序号、占比,格式化金额
        for (int i = 0; i < list.size(); i++) {
            Map<String, Object> map = list.get(i);
            BigDecimal amount = (BigDecimal)map.get("amount");
            String percentStr = "0.00%";
            // A zero or negative amount keeps the "0.00%" default and never reaches the division.
            if(amount.compareTo(BigDecimal.ZERO) > 0){
                //占比计算
                BigDecimal percent = amount.multiply(new BigDecimal("100")).divide(totalAmount, 2, RoundingMode.HALF_UP);
                percentStr = percent + "%";
            }
            map.put("index", i + 1);
            map.put("percent", percentStr);
            map.put("amount", amountHandler.formatAmount(amount));
        }
        return list;
    }

    /**
     * 获取业务范围
     */
    private String getBusinessRange() {
        // Holds a business range code as set by loadFilterData or by the user, read fresh on each
        // load.
        return (String) this.getModel().getValue("businessrangef7");
    }

    /**
     * 获取账户银行分布
     */
    private List< DynamicObject> queryEvaluationListByBankJournal() {
        // Takes the start of the cached range and the end moved on by getNextDay, and passes them
        // to the helper with the selected organization ids.
        Date startDate = this.getDateRange().getStartDate();
        Date endDate = DateUtils.getNextDay(this.getDateRange().getEndDate(), 1);
        Set<Long> orgIdList = this.getOrgIds();
        return FundFlowHelper.getBankJournalsJoinAccount(orgIdList, startDate, endDate);
    }

    /**
     * 获取授信机构分布
     */
    private List< DynamicObject> queryEvaluationListByCreditLimit(){
        Date startDate = this.getDateRange().getStartDate();
        // The end is moved on by getNextDay and used as an exclusive bound with "<", so records
        // dated on the last day of the range are still included.
        Date endDate = DateUtils.getNextDay(this.getDateRange().getEndDate(), 1);
        QFilter startDateFilter = new QFilter("startdate", ">=", startDate).and("startdate", "<", endDate);
        QFilter endDateFilter = new QFilter("enddate", ">=", startDate).and("enddate", "<", endDate);
        QFilter otherDateFilter = new QFilter("startdate", "<=", startDate).and("enddate", ">=", endDate);
        // A record counts if its start date falls in the range, its end date falls in the range,
        // or it starts on or before the range and ends on or after the shifted end.
        QFilter dateFilter = startDateFilter.or(endDateFilter).or(otherDateFilter);
        Set<Long> orgIdList = this.getOrgIds();
        QFilter orgFilter = new QFilter("org", "in", orgIdList);
        // Only records with status B or C are counted.
        QFilter statusFilter = new QFilter("status",  "in", new String[] {"B","C"});

        //查询返回机构名称、授信额度（原币）、币种
        try (DataSet creditLimitSet = QueryServiceHelper.queryDataSet(MonEvaluationFormPlugin.class.getName(),
                "cfm_creditlimit",
                "totalamt as amount,currency,case when bank.bank_cate.name is null then bank.name else bank.bank_cate.name end as name",
                new QFilter[]{orgFilter, dateFilter, statusFilter}, null);
            DataSet resultSet = creditLimitSet.groupBy(new String[] {"name", "currency"}).sum("amount").finish();) {
            // The grouped rows carry name, currency and summed amount, which is the shape
            // processData reads.
            return ORM.create().toPlainDynamicObjectCollection(resultSet);
        }
    }

    /**
     * 获取借款机构分布
     */
    private List<DynamicObject> queryEvaluationListByLoan(){
        Date startDate = this.getDateRange().getStartDate();
        Date endDate = DateUtils.getNextDay(this.getDateRange().getEndDate(), 1);
        QFilter startDateFilter = new QFilter("startdate", ">=", startDate).and("startdate", "<", endDate);
        QFilter endDateFilter = new QFilter("enddate", ">=", startDate).and("enddate", "<", endDate);
        QFilter otherDateFilter = new QFilter("startdate", "<=", startDate).and("enddate", ">=", endDate);
        QFilter dateFilter = startDateFilter.or(endDateFilter).or(otherDateFilter);
        Set<Long> orgIdList = this.getOrgIds();
        QFilter orgFilter = new QFilter("org", "in", orgIdList);
        // Keeps only contracts that have a lender bank account set, whose lender nature is
        // "outgroup" and whose bill status is B or C.
        QFilter finOrgInfoFilter = new QFilter("loaneracctbank",  "!=", 0);
        String lenderNature="outgroup";
        QFilter lenderNatureQFilter = new QFilter("lendernature", "=", lenderNature);
        QFilter statusFilter = new QFilter("billstatus",  "in", new String[] {"B","C"});
        QFilter enableFilter = new QFilter("enable",  "=", Boolean.TRUE);
        //查询返回机构名称、借款额度（原币）、币种
        try (DataSet loanSet = QueryServiceHelper.queryDataSet(MonEvaluationFormPlugin.class.getName(),
                "cfm_loancontractbill", "amount,currency,loaneracctbank.id",
                new QFilter[]{orgFilter, dateFilter, finOrgInfoFilter, lenderNatureQFilter, statusFilter}, null);

             DataSet acctBankSet = QueryServiceHelper.queryDataSet(MonEvaluationFormPlugin.class.getName(),
                     "bd_accountbanks",
                     "id,case when bank.bank_cate.name is null then bank.name else bank.bank_cate.name end as name",
                     new QFilter[]{enableFilter}, null);

             DataSet dataSet = loanSet.join(acctBankSet, JoinType.LEFT)
                     .on("loaneracctbank.id", "id")
                     .select(new String[] {"name", "currency", "amount"})
                     .finish();

             DataSet resultSet = dataSet
                     .groupBy(new String[] {"name", "currency"})
                     .sum("amount")
                     .finish()) {

            return ORM.create().toPlainDynamicObjectCollection(resultSet);
        }
    }

    /**
     * 获取应付票据机构分布
     */
    private List<DynamicObject> queryEvaluationListByPayableBill(){
        Date startDate = this.getDateRange().getStartDate();
        Date endDate = DateUtils.getNextDay(this.getDateRange().getEndDate(), 1);
        // Same overlap rule as the credit and loan queries, using the issue date as start and the
        // bill expiry date as end.
        QFilter startDateFilter = new QFilter("issuedate", ">=", startDate).and("issuedate", "<", endDate);
        QFilter endDateFilter = new QFilter("draftbillexpiredate", ">=", startDate).and("draftbillexpiredate", "<", endDate);
        QFilter otherDateFilter = new QFilter("issuedate", "<=", startDate).and("draftbillexpiredate", ">=", endDate);
        QFilter dateFilter = startDateFilter.or(endDateFilter).or(otherDateFilter);
        Set<Long> orgIdList = this.getOrgIds();
        // Payable bills are filtered by their company field, while credit limits and loans are
        // filtered by org.
        QFilter orgFilter = new QFilter("company", "in", orgIdList);
        QFilter statusFilter = new QFilter("billstatus",  "in", new String[] {"B","C"});
        QFilter enableFilter = new QFilter("enable",  "=", Boolean.TRUE);

        //查询返回机构名称、应付票据额度（原币）、币种
        try (DataSet payableBillSet = QueryServiceHelper.queryDataSet(MonEvaluationFormPlugin.class.getName(),
                "cdm_payablebill",
                "draweraccount.bankaccountnumber bankaccountnumber,currency,amount",
                new QFilter[]{orgFilter, dateFilter, statusFilter}, null);

             DataSet acctBankSet = QueryServiceHelper.queryDataSet(MonEvaluationFormPlugin.class.getName(),
                     "bd_accountbanks",
                     "bankaccountnumber,case when bank.bank_cate.name is null then bank.name else bank.bank_cate.name end as name",
                     new QFilter[]{enableFilter}, null);

             DataSet dataSet = payableBillSet.join(acctBankSet, JoinType.LEFT)
                     .on("bankaccountnumber", "bankaccountnumber")
                     .select(new String[] {"name", "currency", "amount"})
                     .finish();

             DataSet resultSet = dataSet
                     .groupBy(new String[] {"name", "currency"})
                     .sum("amount")
                     .finish()) {

            return ORM.create().toPlainDynamicObjectCollection(resultSet);
        }

    }

    /**
     * 获取票据贴现机构分布
     */
    private List<DynamicObject> queryEvaluationListByDraftTradeBill(){

        Date startDate = this.getDateRange().getStartDate();
        Date endDate = DateUtils.getNextDay(this.getDateRange().getEndDate(), 1);
        // Discounted bills are selected only by business date within the range, with no overlap
        // test.
        QFilter dateFilter = new QFilter("bizdate", ">=", startDate).and("bizdate", "<", endDate);
        Set<Long> orgIdList = this.getOrgIds();
        QFilter orgFilter = new QFilter("company", "in", orgIdList);
        QFilter statusFilter = new QFilter("billstatus",  "in", new String[] {"B","C"});
        QFilter enableFilter = new QFilter("enable",  "=", Boolean.TRUE);
        //查询返回机构名称、票据贴现额度（原币）、币种
        try (DataSet draftTradeBillSet = QueryServiceHelper.queryDataSet(MonEvaluationFormPlugin.class.getName(),
                "cdm_drafttradebill", "amount,currency,bankaccount.bankaccountnumber bankaccountnumber",
                new QFilter[]{orgFilter, dateFilter, statusFilter}, null);

             DataSet acctBankSet = QueryServiceHelper.queryDataSet(MonEvaluationFormPlugin.class.getName(),
                     "bd_accountbanks",
                     "bankaccountnumber,case when bank.bank_cate.name is null then bank.name else bank.bank_cate.name end as name",
                     new QFilter[]{enableFilter}, null);

             DataSet dataSet = draftTradeBillSet.join(acctBankSet, JoinType.LEFT)
                     .on("bankaccountnumber", "bankaccountnumber")
                     .select(new String[] {"name", "currency", "amount"})
                     .finish();

             DataSet resultSet = dataSet
                     .groupBy(new String[] {"name", "currency"})
                     .sum("amount")
                     .finish()) {

            return ORM.create().toPlainDynamicObjectCollection(resultSet);
        }
    }


    /**
     * 初始化日期面板
     */
    protected void initDateRangePanel(){
        // Shows the span description of the cached range, or of the launch parameter or
        // current-month default when nothing is cached yet.
        IDateRange dateRange = getDateRange();
        Label dateSpanLabel = this.getView().getControl(CTRL_DATE_SPAN_LABEL);
        dateSpanLabel.setText(dateRange.getSpanDesc());
    }

    /**
     * 弹出日期段选择模态页
     */
    protected void showDateSpanSelectModalPage(){
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId("mon_m_daterange_select");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // Opens as a modal anchored at the bottom and sends the current range so the picker can
        // start from it.
        parameter.getOpenStyle().setCustParam(Collections.singletonMap("position", "bottom"));
        parameter.setCloseCallBack(new CloseCallBack(this, ACTIONID_DATERANGE));
        parameter.setCustomParam("dateRange", getDateRangeStr());
        this.getView().showForm(parameter);
    }

    /**
     * 缓存日期段到cache
     */
    protected void cacheDateRange(String dateRangeStr) {
        this.getPageCache().put(CACHE_DATE_RANGE, dateRangeStr);
    }

    /**
     * 获取缓存里面的日期段
     */
    public DateRange getDateRange(){
        // Lookup order is the page cache, then the "dateRange" custom parameter of the show
        // parameter, then the current month. A launch parameter is cached on first read; the
        // current-month default is not.
        String dateRangeJson = this.getPageCache().get(CACHE_DATE_RANGE);
        if(dateRangeJson==null){
            dateRangeJson=(String)this.getView().getFormShowParameter().getCustomParam("dateRange");
            if(dateRangeJson==null){
                return DateRangeEnum.CURRENT_MONTH.toDateRange();
            }
            this.cacheDateRange(dateRangeJson);
        }
        return SerializationUtils.fromJsonString(dateRangeJson, DateRange.class);
    }

    /**
     * 获取缓存里面的日期段序列化字符串
     */
    protected String getDateRangeStr(){
        // Unlike getDateRange, this does not look at the form's launch parameter. With nothing
        // cached it serializes the current-month default.
        String dateRangeJson = this.getPageCache().get(CACHE_DATE_RANGE);
        if (dateRangeJson == null) {
            return SerializationUtils.toJsonString(DateRangeEnum.CURRENT_MONTH.toDateRange());
        }
        return dateRangeJson;
    }

}
