/*
 * Shows a mobile list of the latest bank account balances for the chosen organizations, bank
 * accounts and currency, and lets the user download a fresh current balance for one account. On
 * new data the org context is initialized, the account and currency filters are filled, and
 * balances are loaded into the entryentity grid. A change to the org, account or currency filter
 * reloads the grid; an org change first resets the account filter to the accounts of the new org
 * scope. The update button runs "downcurrentbalance" for the selected row's account and then
 * refetches only that row. Two panel helpers switch the view between the grid and a "暂无数据"
 * picture.
 */
package kd.tmc.mon.formplugin.mobile;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.MobileListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.mon.mobile.business.AccountBalanceHelper;
import kd.tmc.mon.mobile.business.BankAccountHelper;

/**
 * 银行账户余额查看插件
 */
public class MonBankBalanceFormPlugin extends AbstractBasicFormPlugin {

    private static final Log logger = LogFactory.getLog(MonBankBalanceFormPlugin.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // If org initialization fails, the error and the empty panel are shown and the method
        // returns, so the filters are never filled and no balances are queried.
        boolean inited = this.initOrgviewAndOrg();
        if (!inited) {
            getView().showErrorNotification(ResManager.loadKDString("初始化失败。", "MonBankBalanceFormPlugin_0", "tmc-mon-mobile"));
            this.loadNoDataFp();
            return;
        }

        // Must run before loadData, because loadData reads bankaccountf7 and currencyf7 back from
        // the model.
        initFilterData();
        loadData();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("updatebtn");
        BasedataEdit accountF7 = this.getControl("bankaccountf7");
        // The account list is computed each time the picker opens, so it always matches the
        // current org scope without re-registering the listener.
        accountF7.addBeforeF7SelectListener(evt -> {
            // 银行账户要根据公司范围动态设置过滤
            Set<Long> orgIds = getOrgIds();
            List<Object> bankAccountsList = BankAccountHelper.getBeiBankAccountsPkByOrgs(orgIds);
            MobileListShowParameter listShowParameter = (MobileListShowParameter) evt.getFormShowParameter();
            List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
            qFilters.add(new QFilter("id", "in", bankAccountsList));
        });
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();

        // The account filter is rebuilt before reloading, so the query uses accounts of the new
        // org scope rather than the old one.
        if ("orgf7".equals(propName)) {
            // 切换业务单元时，银行账户重新设置一遍，然后刷新数据
            this.refreshAccountF7();
            loadData();
            return;
        }
        if ("bankaccountf7".equals(propName)) {
            loadData();
            return;
        }
        if ("currencyf7".equals(propName)) {
            loadData();

        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Only the "updatebtn" key, registered in registerListener, triggers a balance download
        // here.
        if (StringUtils.equals("updatebtn", key)) {
            updateBalance();
        }
    }

    /**
     * 初始化过滤条件
     */
    private void initFilterData() {
        Set<Long> orgIds = getOrgIds();
        // The accounts found for the org scope become the default selection, so the first load
        // covers every such account.
        List<Object> bankAccountsList = BankAccountHelper.getBeiBankAccountsPkByOrgs(orgIds);
        DynamicObject currencyDy = this.amountHandler.getCurrency();
        // 初始化银行账户
        getModel().setValue("bankaccountf7", bankAccountsList.toArray());
        // 初始化币种
        getModel().setValue("currencyf7", currencyDy.getPkValue());
    }

    private void loadData() {
        // Grid panels are shown first; an empty result below switches back to the no-data panel.
        this.loadDataFp();
        Set<Long> orgIds = getOrgIds();
        Set<Long> bankAccountIds = this.getBankAccountIds();
        Long currencyId = this.getCurrencyId();

        // A missing currency selection arrives here as 0L through getCurrencyId and is still
        // passed as a one-element set.
        Map<String, DynamicObject> accountBalancesMap = AccountBalanceHelper.getRecentAccountBalancesByBank(orgIds, bankAccountIds, Collections.singleton(currencyId));
        if (accountBalancesMap.isEmpty()) {
            this.loadNoDataFp();
            return;
        }
        // Balances are ordered by amount, largest first; for amounts 500, 1200 and 80 the grid
        // shows 1200, 500, 80.
        List<DynamicObject> accountBalanceList = accountBalancesMap.values()
                .stream()
                .sorted((a, b) -> b.getBigDecimal("amount").compareTo(a.getBigDecimal("amount")))
                .collect(Collectors.toList());
        this.loadEntryEntity(accountBalanceList);
    }

    /**
     * Refetches one row by its own org, account and currency and returns silently when any of the
     * three is missing.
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
        Map<String, DynamicObject> recentAccountBalances = AccountBalanceHelper.getRecentAccountBalancesByBank(Collections.singleton(orgId), Collections.singleton(bankAccountId), Collections.singleton(currencyId));
        // Anything other than exactly one balance leaves the row unchanged, so the loop below runs
        // once at most.
        if (recentAccountBalances.size() != 1) {
            return;
        }
        // Amounts are formatted with the currency chosen in the filter, the same as in
        // loadEntryEntity, not with the row's own currency.
        Long formatCurrencyId = this.getCurrencyId();
        DynamicObject formatCurrency = BusinessDataServiceHelper.loadSingleFromCache(formatCurrencyId, "bd_currency");
        if (formatCurrency == null) {
            return;
        }
        for (DynamicObject balanceDy : recentAccountBalances.values()) {
            selectRowDy.set("date",balanceDy.get("modifytime"));
            selectRowDy.set("amount", this.amountHandler.formatAmountWithoutUnitConvert(formatCurrency, balanceDy.getBigDecimal("amount")));
            selectRowDy.set("availableamount", this.amountHandler.formatAmountWithoutUnitConvert(formatCurrency, balanceDy.getBigDecimal("valibalance")));
        }
        // Only the updated row is refreshed, so other rows and the grid order stay as they were.
        getView().updateView("entryentity", selectRow);
    }

    private void updateBalance() {
        EntryGrid entryGrid = this.getControl("entryentity");
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        if (entryGrid.getSelectRows().length == 0) {
            return;
        }
        // Only the first selected row is used when several are selected.
        int selectRow = entryGrid.getSelectRows()[0];
        DynamicObject selectRowDy = entryEntity.get(selectRow);

        DynamicObject bankAccountDy = selectRowDy.getDynamicObject("bankaccount");
        if (bankAccountDy == null) {
            getView().showErrorNotification(ResManager.loadKDString("银行账户不能为空。", "MonBankBalanceFormPlugin_1", "tmc-mon-mobile"));
            return;
        }
        Object bankAccountId = bankAccountDy.getPkValue();
        OperationResult operationResult = null;
        try {
            // The operation runs on the am_acctbank_schedule entity with the selected account's
            // primary key as its only target.
            operationResult = OperationServiceHelper.executeOperate("downcurrentbalance",
                    "am_acctbank_schedule", new Object[]{bankAccountId}, OperateOption.create());

            if (operationResult.isSuccess()) {
                logger.info("[TMC-MON-MB] MonBankBalanceFormPlugin downcurrentbalance operate success!");
            } else {
                logger.error(String.format("[TMC-MON-MB] MonBankBalanceFormPlugin downcurrentbalance operate error! result:%s", operationResult));
                // The failure is thrown into this method's own catch block, so the operation's
                // message reaches the user through the same error notification.
                throw new IllegalStateException(operationResult.getMessage());
            }
            getView().showSuccessNotification(ResManager.loadKDString("执行操作成功。", "MonBankBalanceFormPlugin_8", "tmc-mon-mobile"));
            this.updateData(selectRow, selectRowDy);

        } catch (Exception e) {
            // When executeOperate itself threw, operationResult is still null and the exception
            // message is shown instead.
            if (operationResult != null) {
                String errorMsg = String.format(ResManager.loadKDString("执行操作失败,错误信息:%s。", "MonBankBalanceFormPlugin_10", "tmc-mon-mobile"), operationResult.getMessage());
                getView().showErrorNotification(errorMsg);
            } else {
                String errorMsg = String.format(ResManager.loadKDString("执行操作失败,错误信息:%s。", "MonBankBalanceFormPlugin_10", "tmc-mon-mobile"), e.getMessage());
                getView().showErrorNotification(errorMsg);
            }

            logger.error(String.format("[TMC-MON-MB] MonBankBalanceFormPlugin downcurrentbalance error! result:%s", operationResult), e);
        }

    }

    /**
     * Rebuilds the grid from the sorted balances; an empty list or a currency that cannot be
     * loaded returns before the old rows are deleted.
     */
    private void loadEntryEntity(List<DynamicObject> accountBalanceList) {
        if (accountBalanceList == null || accountBalanceList.isEmpty()) {
            return;
        }
        Long formatCurrencyId = this.getCurrencyId();
        DynamicObject formatCurrency = BusinessDataServiceHelper.loadSingleFromCache(formatCurrencyId, "bd_currency");
        if (formatCurrency == null) {
            return;
        }
        // 设置单据体
        IDataModel model = this.getModel();
        model.deleteEntryData("entryentity");
        // beginInit and endInit bracket the bulk fill so the rows are written in initialization
        // mode rather than as user edits.
        model.beginInit();
        int size = accountBalanceList.size();
        // Exactly size rows are created, so row i of the grid receives balance i of the list.
        model.batchCreateNewEntryRow("entryentity", size);
        DynamicObjectCollection balanceEntryEntity = model.getEntryEntity("entryentity");
        // Property handles are looked up once outside the loop and written with setValueFast for
        // every row.
        DynamicProperty accountNumberData = balanceEntryEntity.getDynamicObjectType().getProperty("accountnumber");
        DynamicProperty bankNameData = balanceEntryEntity.getDynamicObjectType().getProperty("bankname");
        DynamicProperty orgNameData = balanceEntryEntity.getDynamicObjectType().getProperty("orgname");
        DynamicProperty amountData = balanceEntryEntity.getDynamicObjectType().getProperty("amount");
        DynamicProperty availableAmountData = balanceEntryEntity.getDynamicObjectType().getProperty("availableamount");
        DynamicProperty dateData = balanceEntryEntity.getDynamicObjectType().getProperty("date");
        BasedataProp bankAccountData = (BasedataProp) balanceEntryEntity.getDynamicObjectType().getProperty("bankaccount");
        BasedataProp orgData = (BasedataProp) balanceEntryEntity.getDynamicObjectType().getProperty("org");
        BasedataProp currencyData = (BasedataProp) balanceEntryEntity.getDynamicObjectType().getProperty("currency");

        for (int i = 0; i < size; i++) {
            DynamicObject balanceDy = accountBalanceList.get(i);
            DynamicObject entryDy = balanceEntryEntity.get(i);
            accountNumberData.setValueFast(entryDy, balanceDy.get("bankaccountnumber"));
            bankNameData.setValueFast(entryDy, balanceDy.get("bankname"));
            orgNameData.setValueFast(entryDy, balanceDy.get("orgname"));
            dateData.setValueFast(entryDy,balanceDy.get("modifytime"));
            amountData.setValueFast(entryDy, this.amountHandler.formatAmountWithoutUnitConvert(formatCurrency, balanceDy.getBigDecimal("amount")));
            availableAmountData.setValueFast(entryDy, this.amountHandler.formatAmountWithoutUnitConvert(formatCurrency, balanceDy.getBigDecimal("valibalance")));
            // Base data fields are filled through their reference id property, so only the id is
            // written into each row.
            bankAccountData.getRefIdProp().setValueFast(entryDy, balanceDy.get("bankaccount"));
            orgData.getRefIdProp().setValueFast(entryDy, balanceDy.get("org"));
            currencyData.getRefIdProp().setValueFast(entryDy, balanceDy.get("currency"));
        }
        model.endInit();
        // The view is refreshed explicitly because the values were written directly into the model
        // data.
        this.getView().updateView("entryentity");

    }

    private void loadDataFp() {
        // Grid mode: the filter and entry panels are visible and the default picture is hidden.
        this.getView().setVisible(Boolean.TRUE, new String[]{"filterfp", "entryfp"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"defaultpicturefp"});
    }

    private void loadNoDataFp() {
        // No-data mode: the filter stays visible so the user can change it, the entry panel is
        // hidden and the label shows "暂无数据".
        this.getView().setVisible(Boolean.TRUE, new String[]{"filterfp", "defaultpicturefp"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"entryfp"});
        Label defaultlabel = this.getControl("defaultlabel");
        defaultlabel.setText(ResManager.loadKDString("暂无数据", "MonBankBalanceFormPlugin_5", "tmc-mon-mobile"));
    }

    private void refreshAccountF7() {
        Set<Long> orgIds = getOrgIds();
        List<Object> bankAccountsList = BankAccountHelper.getBeiBankAccountsPkByOrgs(orgIds);
        IDataModel model = this.getModel();
        // The account filter is set in initialization mode so that filling it here is not treated
        // as a user change of bankaccountf7.
        model.beginInit();
        model.setValue("bankaccountf7", bankAccountsList.toArray());
        model.endInit();
        this.getView().updateView("bankaccountf7");
    }

    private Set<Long> getBankAccountIds() {
        // bankaccountf7 holds a collection of link rows; each row's "fbasedataid.id" is the
        // account id, and duplicates collapse in the set.
        DynamicObjectCollection bankAccountDyCol = (DynamicObjectCollection) getModel().getValue("bankaccountf7");
        return bankAccountDyCol.stream().map(dy -> dy.getLong("fbasedataid.id")).collect(Collectors.toSet());
    }

    private Long getCurrencyId() {
        DynamicObject currencyDy = (DynamicObject) getModel().getValue("currencyf7");
        if (currencyDy == null) {
            // 0L stands in for "no currency selected" so callers always receive a non-null id.
            return 0L;
        }
        return currencyDy.getLong("id");
    }
}
