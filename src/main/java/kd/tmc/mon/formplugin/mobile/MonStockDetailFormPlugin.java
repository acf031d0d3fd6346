/*
 * Loads the bank balances to show on a mobile balance-detail form and keeps the list current. On
 * creation it sets the account type from a system parameter and checks the show parameters. It
 * then sets the default currency and calls loadData. loadData gets recent balances in one of two
 * ways: from comma-separated org and account ids passed by a "funddistbank" parent, or from one
 * org's bank accounts filtered by bank name and account type. It sorts them and fills the header
 * labels and entry rows. Changing currency or account type reloads the list. The update button
 * downloads the selected account's balance and then reloads. Clicking an amount opens a fund-flow
 * page for the last seven days.
 */
package kd.tmc.mon.formplugin.mobile;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mon.formplugin.mobile.daterange.DateRange;
import kd.tmc.mon.formplugin.mobile.daterange.DateRangeEnum;
import kd.tmc.mon.formplugin.mobile.manager.page.PageShowHelper;
import kd.tmc.mon.mobile.business.AccountBalanceHelper;
import kd.tmc.mon.mobile.business.BankAccountHelper;
import kd.tmc.mon.mobile.business.SystemParamHelper;
import kd.tmc.mon.mobile.utils.DateUtils;

/**
 * 余额明细页面插件
 */
public class MonStockDetailFormPlugin extends AbstractBasicFormPlugin implements HyperLinkClickListener {

    /**
     * Used only by updateBalance, to log the outcome of the balance download operation.
     */
    private static final Log logger = LogFactory.getLog(MonStockDetailFormPlugin.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // "BANK" maps to account type "1" and "NOTBANK" to "2", the same codes getBankAccountIds
        // turns into the issetbankinterface filter. Any other value leaves accounttype as the
        // model created it.
        String accountRange = SystemParamHelper.getAcctRange();
        if ("BANK".equals(accountRange)) {
            this.getModel().setValue("accounttype", "1");
        } else if ("NOTBANK".equals(accountRange)) {
            this.getModel().setValue("accounttype", "2");
        }

        //初始化需要的数据
        String parentType = (String) this.getView().getFormShowParameter().getCustomParam("parenttype");
        // A "funddistbank" parent passes orgstr and accountstr instead of orgId, name and
        // bankMark, so init is skipped for that case.
        if (EmptyUtil.isEmpty(parentType) || !"funddistbank".equals(parentType)) {
            boolean initResult = this.init();
            // On failure it returns before initFilterData, so currencyf7 stays unset.
            // getCurrencyId then yields 0, and loadNoDataFp falls back to the amount handler's
            // currency.
            if (!initResult) {
                this.getView().showErrorNotification(ResManager.loadKDString("初始化失败。", "MonStockDetailFormPlugin_0", "tmc-mon-mobile"));
                this.loadNoDataFp();
                return;
            }
        }
        // initFilterData must run before loadData, because every loading step reads the currency
        // through getCurrencyId and formats amounts with it.
        this.initFilterData();
        this.loadData();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the update button so that click receives its events.
        this.addClickListeners("updatebtn");
        EntryGrid entryGrid = this.getControl("entryentity");
        // Lets hyperLinkClick receive clicks on hyperlink cells of the balance grid.
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Both fields trigger a full reload. The account type only changes the result on the
        // non-funddistbank path, where getBankAccountIds reads it.
        if (StringUtils.equals("currencyf7", propName)) {
            this.loadData();
        } else if (StringUtils.equals("accounttype", propName)) {
            this.loadData();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control btn = (Control) evt.getSource();
        String key = btn.getKey();
        if (StringUtils.equals("updatebtn", key)) {
            this.updateBalance();
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        //若点击的是可用金额或者余额，则跳转至资金流水页面，否则不作处理直接返回。
        String fieldName = event.getFieldName();
        // Only the balance and available-balance columns open the fund-flow page; clicks on other
        // hyperlink columns are ignored.
        if (!(StringUtils.equals("amount", fieldName)
                || StringUtils.equals("availableamount", fieldName))) {
            return;
        }
        //点击可用/余额，跳转至资金流水页面。
        this.jumpToFundTrafficPage();
    }

    /**
     * 初始化参数
     */
    private boolean init() {
        Long orgId = this.getOrgId();
        // getOrgId returns 0 when the orgId parameter is absent. All three parameters must be
        // present, so for example orgId "100" with no bankMark fails.
        if (orgId == 0) {
            return false;
        }
        String name = this.getName();
        if (name == null) {
            return false;
        }
        String bankMark = this.getBankMark();
        if (bankMark == null) {
            return false;
        }
        return true;
    }

    /**
     * 默认显示的币别
     */
    private void initFilterData() {
        // amountHandler is inherited from the base plugin. Its currency's primary key selects the
        // default value of the currency F7.
        DynamicObject currency = this.amountHandler.getCurrency();
        this.getModel().setValue("currencyf7", currency.getPkValue());
    }

    //加载数据&&处理
    private void loadData() {
        // The data panels are shown first; loadNoDataFp reverses this when no balance is found.
        this.loadDataFp();

        String parentType = (String) this.getView().getFormShowParameter().getCustomParam("parenttype");
        Long currencyId = this.getCurrencyId();
        Map<String, DynamicObject> accountBalancesMap;
        //来自于资金分布，根据组织id和银行账户id查询余额
        if (!EmptyUtil.isEmpty(parentType) && "funddistbank".equals(parentType)) {
            //组织id
            Set<Long> orgIds = Arrays.stream(((String) this.getView().getFormShowParameter().getCustomParam("orgstr"))
                    .split(",")).map(Long::valueOf).collect(Collectors.toSet());
            //银行账户id
            Set<Long> bankAccountIds = Arrays.stream(((String) this.getView().getFormShowParameter().getCustomParam("accountstr"))
                    .split(",")).map(Long::valueOf).collect(Collectors.toSet());
            // orgstr and accountstr are split on commas and parsed as longs, so "11,12" becomes
            // {11, 12}. An empty or non-numeric segment makes Long.valueOf throw.
            accountBalancesMap = AccountBalanceHelper.getRecentAccountBalances(orgIds, bankAccountIds, Collections.singleton(currencyId));
        } else {
            Long orgId = this.getOrgId();
            // Account ids come from the single org, filtered by bank or bank category name and by
            // the account type chosen on the form.
            Set<Long> bankAccountIds = this.getBankAccountIds();
            accountBalancesMap = AccountBalanceHelper.getRecentAccountBalances(Collections.singleton(orgId),
                    bankAccountIds, Collections.singleton(currencyId));
        }

        //若查询余额不存在，则加载无数据背景图。
        if (accountBalancesMap.isEmpty()) {
            // With no balances the no-data layout is shown, and header and rows are not rebuilt.
            // Otherwise the balances are ordered by amount, largest first, so 500, 200, 80 appear
            // in that order in both header and list.
            this.loadNoDataFp();
            return;
        }

        //用于余额列表内容展示。
        List<DynamicObject> accountBalanceList = accountBalancesMap.values().stream()
                .sorted((a, b) -> b.getBigDecimal("amount").compareTo(a.getBigDecimal("amount")))
                .collect(Collectors.toList());

        //加载头部界面
        this.loadHead(accountBalanceList);

        //加载列表界面
        this.loadEntryEntity(accountBalanceList);
    }

    /**
     * Rewrites one grid row in place from a fresh balance query. It uses the hidden org, bank
     * account and currency fields that loadEntryEntity filled, and does nothing if any of them is
     * empty.
     */
    private void updateData(int selectRow, DynamicObject selectRowDy) {
        DynamicObject orgDy = selectRowDy.getDynamicObject("org");
        DynamicObject bankAccountDy = selectRowDy.getDynamicObject("bankaccount");
        DynamicObject currencyDy = selectRowDy.getDynamicObject("currency");
        if (orgDy == null || bankAccountDy == null || currencyDy == null) {
            return;
        }
        Long orgId = orgDy.getLong("id");
        Long bankAccountId = bankAccountDy.getLong("id");
        Long currencyId = currencyDy.getLong("id");

        //刷新列表数据
        Map<String, DynamicObject> recentAccountBalances = AccountBalanceHelper.getRecentAccountBalances(Collections.singleton(orgId),
                Collections.singleton(bankAccountId), Collections.singleton(currencyId));
        // Exactly one balance record is required; zero or several leave the row unchanged.
        if (recentAccountBalances.size() != 1) {
            return;
        }
        Long formatCurrencyId = this.getCurrencyId();
        // Amounts are formatted with the currency chosen in the F7, not the row's own currency
        // field.
        DynamicObject formatCurrency = BusinessDataServiceHelper.loadSingleFromCache(formatCurrencyId, "bd_currency");
        if (formatCurrency == null) {
            return;
        }
        // Given the size check, this loop body runs exactly once.
        for (DynamicObject balanceDy : recentAccountBalances.values()) {
            selectRowDy.set("date", balanceDy.get("modifytime"));
            selectRowDy.set("amount", amountHandler.formatAmountWithoutUnitConvert(formatCurrency, balanceDy.getBigDecimal("amount")));
            selectRowDy.set("availableamount", amountHandler.formatAmountWithoutUnitConvert(formatCurrency, balanceDy.getBigDecimal("valibalance")));
        }
        // Refreshes only the edited row on the client instead of the whole grid.
        this.getView().updateView("entryentity", selectRow);
    }

    private void updateBalance() {
        //查询银行账户
        EntryGrid entryGrid = this.getControl("entryentity");
        // Without a selected row the button does nothing and shows no message.
        if (entryGrid.getSelectRows().length == 0) {
            return;
        }
        // Only the first selected row is refreshed when several are selected.
        int selectRow = entryGrid.getSelectRows()[0];
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        DynamicObject selectRowDy = entryEntity.get(selectRow);
        DynamicObject bankAccountDy = selectRowDy.getDynamicObject("bankaccount");
        if (bankAccountDy == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("银行账户不能为空。", "MonStockDetailFormPlugin_1", "tmc-mon-mobile"));
            return;
        }
        Object bankAccountId = bankAccountDy.getPkValue();
        OperationResult operationResult = null;
        try {
            // Runs the "downcurrentbalance" operation of am_acctbank_schedule for this one bank
            // account id.
            operationResult = OperationServiceHelper.executeOperate("downcurrentbalance", "am_acctbank_schedule", new Object[] {bankAccountId}, OperateOption.create());
            if (operationResult.isSuccess()) {
                logger.info("[TMC-MON-MB] MonBankBalanceFormPlugin downcurrentbalance operate success!");
            } else {
                logger.error(String.format("[TMC-MON-MB] MonBankBalanceFormPlugin downcurrentbalance operate error! result:%s", operationResult));
                // Throwing here routes an unsuccessful result into the same catch block as an
                // exception, which reports the result's message.
                throw new IllegalStateException(operationResult.getMessage());
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("执行操作成功。", "MonStockDetailFormPlugin_8", "tmc-mon-mobile"));
            // The row is patched first. loadData then rebuilds the header and, when balances
            // exist, the whole list from the refreshed data.
            this.updateData(selectRow, selectRowDy);
            this.loadData();
        } catch (Exception e) {
            // A non-null result means the operation returned, so its message is shown. A null
            // result means executeOperate itself threw, so the exception message is used.
            if (operationResult != null) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("执行操作失败,错误信息:%s。"
                        , "MonStockDetailFormPlugin_10", "tmc-mon-mobile"), operationResult.getMessage()));
            } else {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("执行操作失败,错误信息:%s。"
                        , "MonStockDetailFormPlugin_10", "tmc-mon-mobile"), e.getMessage()));
            }
            logger.error(String.format("[TMC-MON-MB] MonBankBalanceFormPlugin downcurrentbalance error! result:%s", operationResult), e);
        }
    }

    /**
     * 加载头部信息:
     *  组织、单位
     */
    private void loadHead(List<DynamicObject> accountBalanceList) {
        //若余额信息为空，返回。
        if (accountBalanceList == null || accountBalanceList.isEmpty()) {
            // Also guarded by the caller; an empty list leaves the header labels as they were.
            return;
        }

        Long formatCurrencyId = this.getCurrencyId();
        DynamicObject formatCurrency = BusinessDataServiceHelper.loadSingleFromCache(formatCurrencyId, "bd_currency");
        // Without a resolvable format currency none of the header labels is changed.
        if (formatCurrency == null) {
            return;
        }

        String parentType = (String) this.getView().getFormShowParameter().getCustomParam("parenttype");
        // Same source of org ids as loadData's funddistbank branch, kept as a list so the first
        // entries can be taken in order.
        if (!EmptyUtil.isEmpty(parentType) && "funddistbank".equals(parentType)) {
            //组织id
            List<Long> orgids = Arrays.stream(((String) this.getView().getFormShowParameter().getCustomParam("orgstr"))
                    .split(",")).map(Long::valueOf).collect(Collectors.toList());
            //查询3个组织名称（超过3个：名称、共X个组织）
            //组织多于3个时，显示前3个名称，并标记总组织个数。
            int orgSize = orgids.size();
            if (EmptyUtil.isNoEmpty(orgids)) {
                // At most three org ids are kept for the name lookup. The loop adds indexes 0–2
                // and breaks when i reaches 3.
                List<Long> threeOrg = new ArrayList<>(3);
                for (int i = 0; i < orgSize; i++) {
                    if (i < 3) {
                        threeOrg.add(orgids.get(i));
                    }
                    if (i == 3) {
                        break;
                    }
                }
                Map<Object, DynamicObject> orgDys = BusinessDataServiceHelper.loadFromCache(threeOrg.toArray(new Long[0]), "bos_org");
                String orgNames = orgDys.values().stream().map(d -> d.getString("name")).collect(Collectors.joining("、"));
                // The total count is shown only beyond three orgs. With five ids, for example, the
                // label holds three names joined by "、" followed by the count 5.
                String formatStr = orgSize > 3
                        ? String.format(ResManager.loadKDString("%s等%d个组织", "MonStockDetailFormPlugin_2", "tmc-mon-mobile"), orgNames, orgSize)
                        : orgNames;
                this.<Label>getControl("orgname").setText(formatStr);
            }
        } else {
            Long orgId = this.getOrgId();
            // Only id and name are loaded for the single-org header; a missing org leaves the unit
            // and total labels untouched.
            DynamicObject orgDy = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org", "id,name");
            if (orgDy == null) {
                return;
            }
            this.<Label>getControl("orgname").setText(String.format("%s", orgDy.getString("name")));
        }

        // The unit alias comes from the amount handler, matching the unit used by formatAmount for
        // the total below.
        this.<Label>getControl("unitname").setText(this.amountHandler.getUnitAlias());

        //汇总集合中的余额之和，并转化单位和格式
        BigDecimal amount = accountBalanceList.stream()
                .map(dy -> dy.getBigDecimal("amount"))
                .filter(Objects::nonNull)
                .reduce(BigDecimal::add)
                .orElse(BigDecimal.ZERO);
        // Null amounts are skipped and an empty sum becomes zero, so rows of 500, 200 and 80 give
        // 780. The total goes through formatAmount with unit conversion, while rows use the
        // unconverted format.
        this.<Label>getControl("totalamount").setText(amountHandler.formatAmount(formatCurrency, amount));
    }

    /**
     * 加载挂件列表
     *
     * @param accountBalanceList 余额信息列表
     */
    private void loadEntryEntity(List<DynamicObject> accountBalanceList) {
        //若余额信息为空，返回。
        if (accountBalanceList == null || accountBalanceList.isEmpty()) {
            return;
        }

        Long formatCurrencyId = this.getCurrencyId();
        DynamicObject formatCurrency = BusinessDataServiceHelper.loadSingleFromCache(formatCurrencyId, "bd_currency");
        if (formatCurrency == null) {
            return;
        }

        IDataModel model = this.getModel();
        // Old rows are removed first so a reload replaces the list rather than appending to it.
        model.deleteEntryData("entryentity");
        // Rows are filled between beginInit and endInit. setValueFast writes the values directly
        // into the row objects.
        model.beginInit();
        int size = accountBalanceList.size();
        // Creates one row per balance, so row i in the collection matches list index i in the
        // loop.
        model.batchCreateNewEntryRow("entryentity", size);

        DynamicObjectCollection balanceEntryEntity = model.getEntryEntity("entryentity");
        // Property handles are looked up once, outside the loop, and reused for every row.
        DynamicProperty accountNumberData = balanceEntryEntity.getDynamicObjectType().getProperty("accountnumber");
        DynamicProperty bankNameData = balanceEntryEntity.getDynamicObjectType().getProperty("bankname");
        DynamicProperty amountData = balanceEntryEntity.getDynamicObjectType().getProperty("amount");
        DynamicProperty availableAmountData = balanceEntryEntity.getDynamicObjectType().getProperty("availableamount");
        DynamicProperty dateData = balanceEntryEntity.getDynamicObjectType().getProperty("date");
        DynamicProperty entityNumberData = balanceEntryEntity.getDynamicObjectType().getProperty("entitynumber");

        //隐藏字段
        BasedataProp bankAccountData = (BasedataProp) balanceEntryEntity.getDynamicObjectType().getProperty("bankaccount");
        // These base-data fields are hidden but needed later: updateData and jumpToFundTrafficPage
        // read org, bank account and currency back from the selected row.
        BasedataProp orgData = (BasedataProp) balanceEntryEntity.getDynamicObjectType().getProperty("org");
        BasedataProp currencyData = (BasedataProp) balanceEntryEntity.getDynamicObjectType().getProperty("currency");

        for (int i = 0; i < size; i++) {
            DynamicObject balanceDy = accountBalanceList.get(i);
            DynamicObject entryDy = balanceEntryEntity.get(i);

            accountNumberData.setValueFast(entryDy, balanceDy.get("bankaccountnumber"));
            bankNameData.setValueFast(entryDy, balanceDy.get("bankname"));
            dateData.setValueFast(entryDy, balanceDy.get("modifytime"));
            entityNumberData.setValueFast(entryDy, balanceDy.get("entitynumber"));
            //格式转化
            amountData.setValueFast(entryDy, amountHandler.formatAmountWithoutUnitConvert(formatCurrency, balanceDy.getBigDecimal("amount")));
            // Row amounts use the format without unit conversion, unlike the header total.
            availableAmountData.setValueFast(entryDy, amountHandler.formatAmountWithoutUnitConvert(formatCurrency, balanceDy.getBigDecimal("valibalance")));
            //基础资料字段按引用id赋值
            bankAccountData.getRefIdProp().setValueFast(entryDy, balanceDy.get("bankaccount"));
            orgData.getRefIdProp().setValueFast(entryDy, balanceDy.get("org"));
            currencyData.getRefIdProp().setValueFast(entryDy, balanceDy.get("currency"));
        }
        model.endInit();
        // Pushes the rebuilt rows to the client in one update after endInit.
        this.getView().updateView("entryentity");
    }

    /**
     * 有数据，加载入口背景布局。
     */
    private void loadDataFp() {
        // Filter and list panels are shown and the empty-state picture is hidden; loadNoDataFp
        // does the reverse.
        this.getView().setVisible(Boolean.TRUE, "filterfp", "entryfp");
        this.getView().setVisible(Boolean.FALSE, "defaultpicturefp");
    }

    /**
     * 无数据，加载无数据背景布局。
     */
    private void loadNoDataFp() {
        // When no currency is chosen getCurrencyId returns 0 and the cache lookup finds nothing,
        // so the amount handler's currency is used for formatting zero.
        Long currencyId = this.getCurrencyId();
        DynamicObject formatCurrency = BusinessDataServiceHelper.loadSingleFromCache(currencyId, "bd_currency");
        if (formatCurrency == null) {
            formatCurrency = amountHandler.getCurrency();
        }
        this.getView().setVisible(Boolean.TRUE, "filterfp", "defaultpicturefp");
        this.getView().setVisible(Boolean.FALSE, "entryfp");
        this.<Label>getControl("defaultlabel").setText(ResManager.loadKDString("暂无数据", "MonStockDetailFormPlugin_5", "tmc-mon-mobile"));
        // The total label is reset to a formatted zero so it does not keep a sum from a previous
        // load.
        this.<Label>getControl("totalamount").setText(amountHandler.formatAmount(formatCurrency, BigDecimal.ZERO));
    }

    /**
     * 跳转页面至资金流水信息。
     */
    private void jumpToFundTrafficPage() {
        EntryGrid entryGrid = this.getControl("entryentity");
        // The first selected row of the grid is taken as the row whose hyperlink was clicked.
        int selectRow = entryGrid.getSelectRows()[0];
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        DynamicObject bankAccountDy = entryEntity.get(selectRow).getDynamicObject("bankaccount");
        if (bankAccountDy == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("银行账户不能为空。", "MonStockDetailFormPlugin_1", "tmc-mon-mobile"));
            return;
        }
        //银行账户
        Long bankAccountId = bankAccountDy.getLong("id");
        //时间区间
        String spanType = DateRangeEnum.CUSTOM.getNumber();
        String spanDesc = DateRangeEnum.CUSTOM.getCaption();

        // The range runs from the day DateUtils.getLastDay gives seven days back from the current
        // date up to the current date, marked as a custom range.
        Date startDate = DateUtils.getLastDay(DateUtils.getCurrentDate(), 7);
        Date endDate = DateUtils.getCurrentDate();
        DateRange dateRange = new DateRange(spanType, spanDesc, startDate, endDate);
        // The range travels as a JSON string to the fund-flow page together with the account id.
        String dateRangeStr = SerializationUtils.toJsonString(dateRange);

        PageShowHelper pageShowHelper = new PageShowHelper(this);
        pageShowHelper.jumpFundTrafficPage(bankAccountId, dateRangeStr);
    }

    /**
     * 获取组织id
     */
    private Long getOrgId() {
        // A missing orgId gives 0, which init treats as failure. A non-numeric value makes
        // Long.valueOf throw.
        String orgId = (String) this.getView().getFormShowParameter().getCustomParam("orgId");
        if (orgId == null) {
            return 0L;
        }
        return Long.valueOf(orgId);
    }

    /**
     * 获取银行账号id
     */
    private Set<Long> getBankAccountIds() {
        Long orgId = this.getOrgId();
        String name = this.getName();
        String bankMark = this.getBankMark();
        String accountType = this.getAccountType();

        // Collects up to two optional filters, by bank and by account type; an empty list places
        // no extra filter on the org's accounts.
        List<QFilter> qFilterList = new ArrayList<>(2);
        //添加银行属性的过滤
        QFilter bankFilter = null;
        // bankMark "0" filters by bank name and "1" by bank category name. Any other mark adds no
        // bank filter.
        if (StringUtils.equals("0", bankMark)) {
            bankFilter = new QFilter("bank.name", "=", name);
        } else if (StringUtils.equals("1", bankMark)) {
            bankFilter = new QFilter("bank.bank_cate.name", "=", name);
        }
        if (bankFilter != null) {
            qFilterList.add(bankFilter);
        }

        //添加银行账号类型的过滤：1 银行账户（接收直连为是），2 非银行账户（接收直连为否）
        QFilter accountTypeFilter = null;
        // Type "1" keeps accounts with bank interface set and "2" those without. A null or other
        // type keeps both.
        if (StringUtils.equals("1", accountType)) {
            accountTypeFilter = new QFilter("issetbankinterface", "=", "1");
        } else if (StringUtils.equals("2", accountType)) {
            accountTypeFilter = new QFilter("issetbankinterface", "=", "0");
        }
        if (accountTypeFilter != null) {
            qFilterList.add(accountTypeFilter);
        }

        Set<Long> orgIdSet = Collections.singleton(orgId);
        // Only the id field is read from the result; the other two fields are requested along with
        // it.
        String fields = "id,issetbankinterface,finorgtype";
        QFilter[] qFilters = qFilterList.toArray(new QFilter[0]);
        List<DynamicObject> bankAccountDyList = BankAccountHelper.getAllBankAccountsByOrgs(orgIdSet, fields, qFilters);
        // Duplicate account ids collapse in the set; an empty set is passed on unchanged to the
        // balance query.
        return bankAccountDyList.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * 获取币种id
     */
    private Long getCurrencyId() {
        // An unset currency gives 0, which matches no bd_currency record in the later cache
        // lookups.
        DynamicObject currencyDy = (DynamicObject) this.getModel().getValue("currencyf7");
        if (currencyDy == null) {
            return 0L;
        }
        return currencyDy.getLong("id");
    }

    private String getAccountType() {
        // Holds "1" or "2" when afterCreateNewData set it from the system parameter, and otherwise
        // whatever the user or model default supplied.
        return (String) this.getModel().getValue("accounttype");
    }

    /**
     * 获取银行账户标识
     * 0：按银行名称过滤，1：按银行类别名称过滤
     */
    private String getBankMark() {
        // Read on every call from the show parameters; init requires it to be non-null.
        return (String) this.getView().getFormShowParameter().getCustomParam("bankMark");
    }

    /**
     * 获取银行/银行类别名称
     */
    private String getName() {
        // Bank name or bank category name, depending on bankMark. init requires it to be non-null.
        return (String) this.getView().getFormShowParameter().getCustomParam("name");
    }
}
