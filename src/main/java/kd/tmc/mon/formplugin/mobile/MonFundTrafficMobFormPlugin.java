/*
 * Builds a mobile summary of bank fund flows: the selected organisations' bank accounts are
 * queried for journal rows in the screened date range, and the rows are grouped into monthly
 * cards. Each card shows income and expense counts and amounts converted to the main currency.
 * Totals and a proportional income/expense bar sit above the cards. afterCreateNewData initialises
 * the organisation and account fields, then calls loadData. Changing the organisation, the
 * accounts or the screening modal calls loadData again, and tapping the total panel or a month
 * card opens a detail page. The current screening condition is shared between these paths as JSON
 * in the page cache under CACHE_SCREEN_CONDITION.
 */
package kd.tmc.mon.formplugin.mobile;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.MobileListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.mon.formplugin.mobile.bo.ScreenConditionInfo;
import kd.tmc.mon.formplugin.mobile.daterange.DateRange;
import kd.tmc.mon.formplugin.mobile.daterange.DateRangeEnum;
import kd.tmc.mon.formplugin.mobile.manager.page.PageShowHelper;
import kd.tmc.mon.mobile.business.BankAccountHelper;
import kd.tmc.mon.mobile.business.FundFlowHelper;
import kd.tmc.mon.mobile.business.exception.MONErrorCodeBox;
import kd.tmc.mon.mobile.business.exception.MONException;
import kd.tmc.mon.mobile.utils.DateUtils;

/**
 * Registers itself as the entry grid's row-click listener, so entryRowClick receives taps on the
 * month cards.
 */
public class MonFundTrafficMobFormPlugin extends AbstractBasicFormPlugin implements RowClickEventListener {
    private static final Log log = LogFactory.getLog(MonFundTrafficMobFormPlugin.class.getName());
    private static final String KEY_ENTRY = "entryentity";
    /**
     * KEY_MAINFP and KEY_DEFAULTFP are toggled as a pair, so exactly one of them is visible: the
     * data panel, or the placeholder panel with its message label.
     */
    private static final String KEY_MAINFP = "mainfp";
    private static final String KEY_DEFAULTFP = "defaultpicturefp";

    /**
     * Stops after the superclass setup if initOrgviewAndOrg returns false, so no accounts are
     * filled and no query runs. Otherwise it picks the accounts first, because loadData reads them
     * from bankaccountf7.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        boolean inited = initOrgviewAndOrg();
        if (!inited){
            return;
        }
        initAccountF7();
        loadData();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("totalfp","screen_panel");

        BasedataEdit accountF7 = getControl("bankaccountf7");
        // Before the account picker opens, its list is limited to accounts of the currently
        // selected organisations whose acctstatus is normal or closing. The filter is recomputed
        // on every open, so it follows later organisation changes.
        accountF7.addBeforeF7SelectListener(evt ->  {
            Set<Long> orgIds = getOrgIds();
            QFilter orgFilter = new QFilter("company", QCP.in, orgIds);
            QFilter acctstatus = new QFilter("acctstatus", QCP.in, new String[]{"normal", "closing"});
            List<Object> accountIds = QueryServiceHelper.queryPrimaryKeys("bd_accountbanks", new QFilter[]{orgFilter,acctstatus}, null, -1);
            MobileListShowParameter listShowParameter = (MobileListShowParameter) evt.getFormShowParameter();
            List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
            // The id filter is appended to the list's existing filters, not substituted for them,
            // so the list form's own filtering still applies.
            qFilters.add(new QFilter("id", QCP.in, accountIds));
        });

        // The entry grid control may be absent from the form, so the listener is only attached
        // when the control exists.
        AbstractGrid entryentity = this.getView().getControl(KEY_ENTRY);
        if(entryentity != null){
            entryentity.addRowClickListener(this);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // The account ids are joined into a comma-separated string, for example "101,205". A
        // CURRENT_MONTH range is passed as the fallback, but getScreenConditionInfoByDefault only
        // uses it when no condition is cached yet. Once loadData has run, the cached condition is
        // sent.
        if ("totalfp".equals(key)) {
            DynamicObjectCollection acctIds = (DynamicObjectCollection) getModel().getValue("bankaccountf7");
            String accountBankIds = acctIds.stream().map(account -> String.valueOf(account.getLong("fbasedataid_id"))).collect(Collectors.joining(","));
            String jsonString = JSON.toJSONString(this.getScreenConditionInfoByDefault(DateRangeEnum.CURRENT_MONTH.toDateRange()));
            new PageShowHelper(this).jumpToFundTrafficDetailPage(accountBankIds,jsonString);
        }

        // The key is tested as a substring of "screen_panel" rather than compared for equality.
        if ("screen_panel".contains(key)){
            this.showScreenConditionModalPage();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // An organisation change first replaces the account selection with that organisation's
        // accounts, and only then reloads. The query therefore never pairs new organisations with
        // old accounts.
        if ("orgf7".equals(propName)) {
            refreshAccountF7();
            loadData();
            return;
        }
        if ("bankaccountf7".equals(propName)) {
            loadData();
        }
    }

    /**
     * Opens the detail page for the tapped month card. It reuses the cached screening condition,
     * but with its date range narrowed or replaced according to the range's span type. An empty or
     * null entry collection does nothing.
     */
    public void entryRowClick(RowClickEvent evt) {

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(KEY_ENTRY);
        if (entryEntity != null && !entryEntity.isEmpty()){
            int row = evt.getRow();
            DynamicObject curRow = entryEntity.get(row);
            String dateString = curRow.getString("datetext");
            // datetext holds the card's month as "yyyy.MM", which is the same grouping key written
            // by loadData and showData.
            Date currentDate = DateUtils.stringToDate(dateString,"yyyy.MM");
            Date startDate = null;
            Date endDate = null;
            ScreenConditionInfo screenConditionInfo = this.getScreenConditionInfo();
            DateRange currentRange = screenConditionInfo.getDateRange();
            if (DateRangeEnum.CURRENT_WEEK.getNumber().equalsIgnoreCase(currentRange.getSpanType())){
                // a week may span two months: clip the range to the clicked month
                if (currentRange.getStartDate().before(DateUtils.getFirstDayOfMonth(currentDate))){
                    // If a week starts in the previous month and the tapped card is the later
                    // month, the range becomes first day of that month through the week's end. If
                    // the week runs into the next month, the end is clipped to the tapped month's
                    // last day instead.
                    startDate = DateUtils.getFirstDayOfMonth(currentDate);
                    endDate = currentRange.getEndDate();
                }else if (currentRange.getEndDate().after(DateUtils.getLastDayOfMonth(currentDate))){
                    startDate = currentRange.getStartDate();
                    endDate = DateUtils.getLastDayOfMonth(currentDate);
                }else{
                    startDate = currentRange.getStartDate();
                    endDate = currentRange.getEndDate();
                }
            } else if(DateRangeEnum.TODAY.getNumber().equalsIgnoreCase(currentRange.getSpanType())) {
                startDate = currentRange.getStartDate();
                endDate = currentRange.getEndDate();
            } else {
                // Any other span type, such as a month or a custom range, is replaced by the whole
                // calendar month of the tapped card, whatever the screened range was.
                startDate = DateUtils.getFirstDayOfMonth(DateUtils.stringToDate(dateString,"yyyy.MM"));
                endDate = DateUtils.getLastDayOfMonth(DateUtils.stringToDate(dateString,"yyyy.MM"));
            }
            DateRange dateRangeParam = new DateRange();
            dateRangeParam.setStartDate(startDate);
            dateRangeParam.setEndDate(endDate);
            // Only the date range is replaced. The opposite unit, description and amount bounds
            // from the cached condition are still sent, and the span type is not set on the new
            // range.
            screenConditionInfo.setDateRange(dateRangeParam);
            DynamicObjectCollection acctIds = (DynamicObjectCollection) getModel().getValue("bankaccountf7");
            String accountBankIds = acctIds.stream().map(account -> String.valueOf(account.getLong("fbasedataid_id"))).collect(Collectors.joining(","));
            String screenConditionJsonParam = JSON.toJSONString(screenConditionInfo);
            new PageShowHelper(this).jumpToFundTrafficDetailPage(accountBankIds,screenConditionJsonParam);
        }else{
            return;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The modal returns the new condition as a JSON string. It is cached before loadData runs,
        // because loadData reads the condition back from the page cache. A null return, for
        // example when the modal is cancelled, leaves the data as it is.
        if ("ACTIONID_SCREEN".contains(actionId) && closedCallBackEvent.getReturnData()!=null) {
            this.cacheScreenCondition((String)closedCallBackEvent.getReturnData());
            this.loadData();
        }
    }

    /**
     * Queries journal rows, filters them by amount and then builds one TrafficInfo per "yyyy.MM"
     * month. The main panel is made visible first, so a later no-data or missing-rate state can
     * switch back to the placeholder.
     */
    private void loadData() {
        this.loadDataFp();
        IDataModel model = this.getModel();
        ScreenConditionInfo screenConditionInfo = this.getScreenConditionInfo();
        DateRange dateRange = screenConditionInfo.getDateRange();
        String oppUnit = screenConditionInfo.getOppUnit();
        String description = screenConditionInfo.getDescription();
        BigDecimal amountStart = screenConditionInfo.getAmountStart();
        BigDecimal amountEnd = screenConditionInfo.getAmountEnd();
        Date startDate = dateRange.getStartDate();
        // The query uses less_than on the day after the range end, so rows dated any time on the
        // last day are included. For a range ending on the 30th, the upper bound is the start of
        // the 31st.
        Date endDate = DateUtils.getNextDay(dateRange.getEndDate(), 1);
        Set<Long> orgIds = this.getOrgIds();
        DynamicObjectCollection acctRefs = (DynamicObjectCollection)model.getValue("bankaccountf7");
        List<DynamicObject> accountBanks = acctRefs.stream().map(v -> v.getDynamicObject("fbasedataid")).collect(Collectors.toList());
        // The field list for the bei rows selects debitamount under the alias creditamount and
        // creditamount under debitamount, so their direction is reversed relative to the cas rows.
        // bizdate is aliased to bookdate, so both sources can be grouped on bookdate below.
        String beiFields = "accountbank,currency,debitamount creditamount,creditamount debitamount,bizdate bookdate";
        // The bei filter matches on company and bizdate, while the cas filter below matches on org
        // and bookdate. Both keep only rows with a currency id greater than zero.
        QFilter beiFilters = new QFilter("company", QCP.in, orgIds).and(new QFilter("bizdate", QCP.large_equals, startDate)).and(new QFilter("bizdate", QCP.less_than, endDate)).and(new QFilter("currency", QCP.large_than, 0));
        if (StringUtils.isNotBlank(oppUnit)) {
            // The opposite-unit text is matched as a substring of either the opposite unit name or
            // the opposite account number. It is ANDed onto the other conditions as one OR group.
            beiFilters.and(new QFilter("oppunit", QCP.like, "%" + oppUnit + "%").or(new QFilter("oppbanknumber", QCP.like, "%" + oppUnit + "%")));
        }

        if (StringUtils.isNotBlank(description)) {
            beiFilters.and(new QFilter("description", QCP.like, "%" + description + "%"));
        }

        String casFields = "accountbank,currency,debitamount,creditamount,bookdate";
        QFilter casFilters = new QFilter("org", QCP.in, orgIds).and(new QFilter("bookdate", QCP.large_equals, startDate)).and(new QFilter("bookdate", QCP.less_than, endDate)).and(new QFilter("currency", QCP.large_than, 0));
        if (StringUtils.isNotBlank(oppUnit)) {
            casFilters.and(new QFilter("oppunit", QCP.like, "%" + oppUnit + "%").or(new QFilter("oppacctnumber", QCP.like, "%" + oppUnit + "%")));
        }

        if (StringUtils.isNotBlank(description)) {
            casFilters.and(new QFilter("description", QCP.like, "%" + description + "%"));
        }

        // FundFlowHelper combines the two sources for the selected account objects, using each
        // source's own fields and filters.
        List<DynamicObject> tradeDetails = FundFlowHelper.getTradeDetails(accountBanks, casFields, beiFields, casFilters.toArray(), beiFilters.toArray());
        List<DynamicObject> resultList = tradeDetails;
        if (!CollectionUtils.isEmpty(tradeDetails)) {
            resultList = tradeDetails.stream().filter(detail -> {
                BigDecimal creditAmount = detail.getBigDecimal("creditamount");
                BigDecimal debitAmount = detail.getBigDecimal("debitamount");
                BigDecimal sum = BigDecimal.ZERO;
                sum = sum.add(creditAmount == null ? BigDecimal.ZERO : creditAmount);
                sum = sum.add(debitAmount == null ? BigDecimal.ZERO : debitAmount);
                // The amount tested is credit plus debit, with nulls counted as zero. The lower
                // bound defaults to zero, so rows with a negative sum are dropped even when no
                // bound was entered.
                boolean amountValidated = sum.compareTo(amountStart == null ? BigDecimal.ZERO : amountStart) >= 0;
                // The upper bound applies only when it is set and is not below the lower bound.
                // With a start of 100 and an end of 50, the end is ignored and only sums of 100 or
                // more remain.
                if (amountValidated && amountEnd != null && amountEnd.compareTo(amountStart == null ? BigDecimal.ZERO : amountStart) >= 0) {
                    amountValidated = sum.compareTo(amountEnd) <= 0;
                }

                return amountValidated;
            }).collect(Collectors.toList());
        }

        // An empty result, whether from the query or the amount filter, shows the placeholder with
        // the no-data text and leaves the existing entry rows as they are.
        if (resultList.isEmpty()) {
            log.info("tmc-mb: 没有查到数据");
            this.loadNoDataFp();
        } else {
            // Rows are grouped by their bookdate formatted as "yyyy.MM". A range crossing a month
            // boundary therefore yields two cards.
            Map<String, List<DynamicObject>> journalGroupByDate = resultList.stream().collect(Collectors.groupingBy(e -> DateUtils.formatString(e.getDate("bookdate"), "yyyy.MM")));
            ArrayList<TrafficInfo> trafficInfos = new ArrayList<>();
            for (Map.Entry<String, List<DynamicObject>> entry : journalGroupByDate.entrySet()) {
                int inCount = 0;
                int outCount = 0;
                Map<Long, BigDecimal> inAmountMap = new HashMap<>();
                Map<Long, BigDecimal> outAmountMap = new HashMap<>();
                for (DynamicObject journal : entry.getValue()) {
                    Long currencyId = journal.getLong("currency");
                    BigDecimal debitAmount = journal.getBigDecimal("debitamount");
                    // A row with a positive debit counts as income and a row with a positive
                    // credit counts as expense. A row with both counts once in each, and zero or
                    // null amounts count in neither. Amounts are summed per currency id before
                    // conversion.
                    if (debitAmount != null && debitAmount.compareTo(BigDecimal.ZERO) > 0) {
                        ++inCount;
                        if (inAmountMap.containsKey(currencyId)) {
                            BigDecimal original = inAmountMap.get(currencyId);
                            inAmountMap.put(currencyId, original.add(debitAmount));
                        } else {
                            inAmountMap.put(currencyId, debitAmount);
                        }
                    }

                    BigDecimal creditAmount = journal.getBigDecimal("creditamount");
                    if (creditAmount != null && creditAmount.compareTo(BigDecimal.ZERO) > 0) {
                        ++outCount;
                        if (outAmountMap.containsKey(currencyId)) {
                            BigDecimal original = outAmountMap.get(currencyId);
                            outAmountMap.put(currencyId, original.add(creditAmount));
                        } else {
                            outAmountMap.put(currencyId, creditAmount);
                        }
                    }
                }

                BigDecimal inAmount;
                BigDecimal outAmount;
                try {
                    // Each month's per-currency totals are converted into one main-currency amount
                    // through amountHandler. Conversion happens month by month, so one missing
                    // rate stops the whole load.
                    inAmount = FundFlowHelper.diffCurrencyToMainCurrency(inAmountMap, this.amountHandler);
                    outAmount = FundFlowHelper.diffCurrencyToMainCurrency(outAmountMap, this.amountHandler);
                } catch (MONException ex) {
                    log.info("tmc-mb: 汇率异常:" + ex.getMessage());
                    this.loadNoExchangeFp();
                    // Whatever the exception, the placeholder has already been switched to the
                    // missing-rate message. Only for the no-rate error code is the list of
                    // affected entries shown and the load abandoned; any other MONException is
                    // rethrown.
                    if (MONErrorCodeBox.NO_EXCHANGE_RATE.match(ex)) {
                        this.showExchangeRateException((List)ex.getArgs()[0]);
                        return;
                    }

                    throw ex;
                }

                trafficInfos.add(new TrafficInfo(entry.getKey(), inCount, outCount, inAmount, outAmount));
            }

            // Sorts the cards newest month first. This works because "yyyy.MM" keys are
            // zero-padded, so reverse string order is reverse chronological order.
            trafficInfos.sort(new DateComparator());
            this.showData(trafficInfos);
        }

    }

    private void loadDataFp() {
        this.getView().setVisible(Boolean.TRUE, new String[]{KEY_MAINFP});
        this.getView().setVisible(Boolean.FALSE, new String[]{KEY_DEFAULTFP});
    }

    private void loadNoDataFp() {
        this.getView().setVisible(Boolean.FALSE, new String[]{KEY_MAINFP});
        this.getView().setVisible(Boolean.TRUE, new String[]{KEY_DEFAULTFP});
        ((Label)this.getControl("defaultlabel")).setText(ResManager.loadKDString("暂无数据", "MonFundTrafficMobFormPlugin_12", "tmc-mon-mobile"));
    }

    private void loadNoExchangeFp() {
        this.getView().setVisible(Boolean.FALSE, new String[]{KEY_MAINFP});
        this.getView().setVisible(Boolean.TRUE, new String[]{KEY_DEFAULTFP});
        ((Label)this.getControl("defaultlabel")).setText(ResManager.loadKDString("请维护汇率", "MonFundTrafficMobFormPlugin_13", "tmc-mon-mobile"));
    }

    /**
     * Rebuilds the entry rows from scratch and then writes the totals and the ratio bar. The old
     * rows are deleted and the card list is scrolled back to the top before the new rows are
     * created.
     */
    private void showData(ArrayList<TrafficInfo> trafficInfos) {
        if (trafficInfos.isEmpty()) {
            this.loadNoDataFp();
        } else {
            IFormView view = this.getView();
            BigDecimal totalInAmount = BigDecimal.ZERO;
            BigDecimal totalOutAmount = BigDecimal.ZERO;
            int totalInCount = 0;
            int totalOutCount = 0;
            IDataModel model = this.getModel();
            model.deleteEntryData(KEY_ENTRY);
            model.clearNoDataRow();
            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            clientViewProxy.invokeControlMethod(KEY_ENTRY, "setCardScrollBartoTop", new Object[]{true});
            // Rows are created in one batch and filled with setValueFast between beginInit and
            // endInit. A single updateView then sends the whole entry to the client.
            model.beginInit();
            model.batchCreateNewEntryRow(KEY_ENTRY, trafficInfos.size());
            DynamicObjectCollection entryEntity = model.getEntryEntity(KEY_ENTRY);
            DataEntityPropertyCollection properties = entryEntity.getDynamicObjectType().getProperties();
            IDataEntityProperty dateText = properties.get("datetext");
            IDataEntityProperty inCountText = properties.get("incounttext");
            IDataEntityProperty outCountText = properties.get("outcounttext");
            IDataEntityProperty inAmtText = properties.get("inamttext");
            IDataEntityProperty outAmtText = properties.get("outamttext");

            for(int i = 0; i < trafficInfos.size(); ++i) {
                DynamicObject curRow = entryEntity.get(i);
                TrafficInfo trafficInfo = trafficInfos.get(i);
                dateText.setValueFast(curRow, trafficInfo.dateString);
                inCountText.setValueFast(curRow, String.format(ResManager.loadKDString("收入(%1$s笔)", "MonFundTrafficMobFormPlugin_16", "tmc-mon-mobile"), trafficInfo.inCount));
                outCountText.setValueFast(curRow, String.format(ResManager.loadKDString("支出(%1$s笔)", "MonFundTrafficMobFormPlugin_17", "tmc-mon-mobile"), trafficInfo.outCount));
                // Amounts are formatted by amountHandler, with a "+" added for income and a "-"
                // for expense. The raw values are summed separately for the header totals.
                inAmtText.setValueFast(curRow, "+" + this.amountHandler.formatAmount(trafficInfo.inAmount));
                outAmtText.setValueFast(curRow, "-" + this.amountHandler.formatAmount(trafficInfo.outAmount));
                totalInAmount = totalInAmount.add(trafficInfo.inAmount);
                totalOutAmount = totalOutAmount.add(trafficInfo.outAmount);
                totalInCount += trafficInfo.inCount;
                totalOutCount += trafficInfo.outCount;
            }

            model.endInit();
            view.updateView(KEY_ENTRY);
            ((Label)this.getControl("inccountlabel")).setText(String.format(ResManager.loadKDString("收入(%1$s)", "MonFundTrafficMobFormPlugin_10", "tmc-mon-mobile"), this.amountHandler.getUnitAlias()));
            ((Label)this.getControl("incamountlabel")).setText(this.amountHandler.formatAmount(totalInAmount));
            ((Label)this.getControl("expcountlabel")).setText(String.format(ResManager.loadKDString("支出(%1$s)", "MonFundTrafficMobFormPlugin_11", "tmc-mon-mobile"), this.amountHandler.getUnitAlias()));
            ((Label)this.getControl("expamountlabel")).setText(this.amountHandler.formatAmount(totalOutAmount));
            // When income and expense are both zero, the ratio bar widths are left unchanged.
            BigDecimal totalAmt = totalInAmount.add(totalOutAmount);
            if (totalAmt.compareTo(BigDecimal.ZERO) != 0) {
                // Each share is rounded half-up to four places. For example, income of 1 and
                // expense of 399 give an income share of 0.0025 and an expense share of 0.9975.
                BigDecimal inPercent = totalInAmount.divide(totalAmt, 4, RoundingMode.HALF_UP);
                BigDecimal outPercent = totalOutAmount.divide(totalAmt, 4, RoundingMode.HALF_UP);
                // keep a non-zero share visible in the ratio bar
                BigDecimal minPercent = new BigDecimal("0.02");
                // A positive income share below 0.02 is raised to 0.02, with expense set to 0.98.
                // The check below runs afterwards and, when it applies, decides the final widths.
                if (totalInAmount.compareTo(BigDecimal.ZERO) > 0 && inPercent.compareTo(BigDecimal.ZERO) >= 0 && inPercent.compareTo(minPercent) < 0) {
                    inPercent = minPercent;
                    outPercent = new BigDecimal("0.98");
                }

                if (totalOutAmount.compareTo(BigDecimal.ZERO) > 0 && outPercent.compareTo(BigDecimal.ZERO) >= 0 && outPercent.compareTo(minPercent) < 0) {
                    outPercent = minPercent;
                    inPercent = new BigDecimal("0.98");
                }

                // The width string is the share times 100, keeping its scale. A share of 0.4567
                // becomes "45.6700%", and the raised minimum of 0.02 becomes "2.00%". The value is
                // stored under the zh_CN key of the metadata map "w".
                Map<String, String> inMap = Collections.singletonMap("zh_CN", inPercent.multiply(new BigDecimal(100)) + "%");
                HashMap<String, Object> metaDataMap = new HashMap<>();
                metaDataMap.put("w", inMap);
                // The divider between the two bar parts is shown only when both shares are
                // non-zero.
                if (BigDecimal.ZERO.compareTo(inPercent) != 0 && BigDecimal.ZERO.compareTo(outPercent) != 0) {
                    view.setVisible(Boolean.TRUE, new String[]{"flex_divide"});
                } else {
                    view.setVisible(Boolean.FALSE, new String[]{"flex_divide"});
                }

                view.updateControlMetadata("incomepartflex", metaDataMap);
                Map<String, String> outMap = Collections.singletonMap("zh_CN", outPercent.multiply(new BigDecimal(100)) + "%");
                view.updateControlMetadata("expensepartflex", Collections.singletonMap("w", outMap));
            }

        }
    }

    /**
     * An accountId custom parameter preselects just that one account, and it must parse as a long.
     * Without it, every account of the selected organisations is selected.
     */
    private void initAccountF7() {
        String accountIdStr = (String)this.getView().getFormShowParameter().getCustomParam("accountId");
        if (StringUtils.isEmpty(accountIdStr)) {
            this.refreshAccountF7();
        } else {
            Object[] accountIds = new Object[]{Long.valueOf(accountIdStr)};
            IDataModel model = this.getModel();
            model.beginInit();
            model.setValue("bankaccountf7", accountIds);
            model.endInit();
            this.getView().updateView("bankaccountf7");
        }
    }

    /**
     * Replaces the account selection with the primary keys BankAccountHelper returns for the
     * current organisations, then refreshes the field on the client.
     */
    private void refreshAccountF7() {
        Set<Long> orgIds = this.getOrgIds();
        List<Object> bankAccountsList = BankAccountHelper.getBankAccountsPkByOrgs(orgIds);
        IDataModel model = this.getModel();
        model.beginInit();
        model.setValue("bankaccountf7", bankAccountsList.toArray());
        model.endInit();
        this.getView().updateView("bankaccountf7");
    }

    /**
     * Opens the screening form as a top-anchored modal covering the full width and 60% of the
     * height. It receives two conditions: a default built from the dateRange parameter or TODAY,
     * with no other criteria, and the condition currently in effect. The result returns through
     * closedCallBack under ACTIONID_SCREEN.
     */
    protected void showScreenConditionModalPage() {
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId("mon_screeningcondition_m");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.getOpenStyle().setCustParam(Collections.singletonMap("position", "top"));
        StyleCss inlineStyleCss = new StyleCss();
        inlineStyleCss.setWidth("100%");
        inlineStyleCss.setHeight("60%");
        parameter.getOpenStyle().setInlineStyleCss(inlineStyleCss);
        parameter.setCloseCallBack(new CloseCallBack(this, "ACTIONID_SCREEN"));
        String dateRangeJson = (String)this.getView().getFormShowParameter().getCustomParam("dateRange");
        DateRange dateRange = StringUtils.isNotBlank(dateRangeJson) ? JSON.parseObject(dateRangeJson, DateRange.class) : DateRangeEnum.TODAY.toDateRange();
        parameter.setCustomParam(ScreenConditionInfo.DEFAULT_SCREEN_CONDITION_PARAMETER, JSON.toJSONString(new ScreenConditionInfo(dateRange, null, null, null, null)));
        parameter.setCustomParam(ScreenConditionInfo.SCREEN_CONDITION_PARAMETER, JSON.toJSONString(this.getScreenConditionInfo()));
        this.getView().showForm(parameter);
    }

    /**
     * Uses the dateRange custom parameter, parsed from JSON, as the fallback range, or TODAY when
     * it is blank. The fallback matters only while nothing is cached.
     */
    private ScreenConditionInfo getScreenConditionInfo() {
        String dateRangeJson = (String)this.getView().getFormShowParameter().getCustomParam("dateRange");
        return StringUtils.isNotBlank(dateRangeJson) ? this.getScreenConditionInfoByDefault(JSON.parseObject(dateRangeJson, DateRange.class)) : this.getScreenConditionInfoByDefault(DateRangeEnum.TODAY.toDateRange());
    }

    /**
     * The cached condition always wins over the argument. If nothing is cached, a condition
     * holding only the given range, or TODAY when it is null, is built and cached. Later calls
     * then return that same condition until the screening modal replaces it.
     */
    private ScreenConditionInfo getScreenConditionInfoByDefault(DateRange defaultDateRange) {
        String screenConditionJson = this.getPageCache().get("CACHE_SCREEN_CONDITION");
        ScreenConditionInfo screenConditionInfo;
        if (screenConditionJson != null) {
            screenConditionInfo = JSON.parseObject(screenConditionJson, ScreenConditionInfo.class);
        } else {
            screenConditionInfo = new ScreenConditionInfo(defaultDateRange != null ? defaultDateRange : DateRangeEnum.TODAY.toDateRange(), null, null, null, null);
            this.cacheScreenCondition(JSON.toJSONString(screenConditionInfo));
        }

        return screenConditionInfo;
    }

    private void cacheScreenCondition(String screenConditionJson) {
        this.getPageCache().put("CACHE_SCREEN_CONDITION", screenConditionJson);
    }

    /**
     * One month card: the "yyyy.MM" key, the income and expense row counts, and both amounts
     * already converted to the main currency.
     */
    private static class TrafficInfo{
        private String dateString;
        private int inCount;
        private int outCount;
        private BigDecimal inAmount;
        private BigDecimal outAmount;

        public TrafficInfo(String dateString, int inCount, int outCount, BigDecimal inAmount, BigDecimal outAmount){
            this.dateString = dateString;
            this.inCount = inCount;
            this.outCount = outCount;
            this.inAmount = inAmount;
            this.outAmount = outAmount;
        }
    }


    /**
     * Orders cards by reversing the natural order of dateString, so later months sort first.
     */
    private static class DateComparator implements Comparator<TrafficInfo> {
        @Override
        public int compare(TrafficInfo t1, TrafficInfo t2) {
            return t2.dateString.compareTo(t1.dateString);
        }
    }
}
