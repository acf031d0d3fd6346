/*
 * Shows one organization's latest bank deposit balances, split by bank category, on a mobile page.
 * On new data, initContext copies the organization id from the form's "id" custom parameter into
 * the hidden org field. loadBalanceOfOneOrg then loads recent balances through
 * AccountBalanceHelper and groups them first by bank and then by bank category. It gives each
 * group its share of the positive total and fills the entry grid through createRows. A row click
 * opens the deposit detail page for that organization with the row's bank mark and name, and the
 * inherited amountHandler is passed to every summing and formatting call.
 */
package kd.tmc.mon.formplugin.mobile;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.mon.formplugin.mobile.manager.page.PageShowHelper;
import kd.tmc.mon.mobile.business.AccountBalanceHelper;
import kd.tmc.mon.mobile.business.PicUrlHelper;
import kd.tmc.mon.mobile.business.exception.MONErrorCodeBox;
import kd.tmc.mon.mobile.business.exception.MONException;

public class MonFundDistSub1MobFormPlugin extends AbstractBasicFormPlugin implements RowClickEventListener {
    //region 控件与属性 key
    private static final String KEY_ENTRY = "entryentity";
    private static final String KEY_ORG = "orglabel";
    private static final String KEY_TOTAL_AMOUNT = "totalamountlabel";
    private static final String KEY_BANK_TYPE_NAME = "banktypenametext";
    private static final String KEY_AMOUNT = "amounttext";
    private static final String KEY_PERCENT = "percenttext";
    private static final String KEY_BANK_MARK = "bankmarktext";
    private static final String KEY_ICON = "icon_bank";
    private static final String KEY_HIDDEN_ORG = "org";

    //endregion

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // initContext must succeed before loadBalanceOfOneOrg, because getOrg reads back the
        // hidden org field that initContext sets.
        boolean success = initContext();
        if (!success){
            getView().showErrorNotification(ResManager.loadKDString("初始化失败。",
                    "MonFundDistSub1MobFormPlugin_5", "tmc-mon-mobile"));
            // On failure the grid is hidden, the placeholder picture is shown, the total reads
            // zero, and no balances are loaded.
            loadNoDataFp();
            return;
        }
        loadBalanceOfOneOrg();
        // 显示金额单位
        Label label = this.getControl("labelap2");
        // The localized heading is a format string whose %1$s is replaced by the amount handler's
        // unit alias.
        label.setText(String.format(ResManager.loadKDString("银行存款（%1$s）","MonFundDistSub1MobFormPlugin_1", "tmc-mon-mobile"),amountHandler.getUnitAlias()));
    }
    @Override
    public void registerListener(EventObject e) {
        // 行点击
        super.registerListener(e);
        AbstractGrid entryGrid = this.getView().getControl(KEY_ENTRY);
        // Registering this plugin as listener is what makes entryRowClick fire when a grid row is
        // tapped.
        entryGrid.addRowClickListener(this);

    }
    /**
     * 跳转到存款明细页面
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        int row = evt.getRow();
        IDataModel model = getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity(KEY_ENTRY);
        // The event's row index matches the order createRows wrote, with positive groups first and
        // then zero or negative ones.
        DynamicObject curRow = entryEntity.get(row);
        String bankTypeName = curRow.getString(KEY_BANK_TYPE_NAME);
        String bankMark = curRow.getString(KEY_BANK_MARK);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The org id is parsed again from the string custom parameter, not taken from the hidden
        // field, so a non-numeric value throws NumberFormatException here.
        Long orgId = Long.parseLong((String) formShowParameter.getCustomParam("id"));
        PageShowHelper pageShowHelper = new PageShowHelper(this);
        // A bank mark of "0" means the row is a single uncategorized bank, and "1" means it is a
        // bank category; the name is the bank name or the category name to match.
        pageShowHelper.jumpStockDetailPage(orgId,bankMark,bankTypeName);
    }

    /**
     * - 根据首页传参，初始化页面。
     * @return 是否初始化成功
     */
    private boolean initContext() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if (formShowParameter == null){
            return false;
        }
        // 主页传来的组织Id
        Object orgIdParam = formShowParameter.getCustomParam("id");
        // A missing id makes initialization fail, so the caller shows the error and the
        // placeholder.
        if (orgIdParam == null){
            return false;
        }
        Long orgId = Long.parseLong((String) formShowParameter.getCustomParam("id"));
        IDataModel model = getModel();
        // getOrg later reads this field back as a DynamicObject, from which the org's id and name
        // are taken.
        model.setValue(KEY_HIDDEN_ORG,orgId);
        return true;
    }

    private void loadBalanceOfOneOrg(){
        // The grid is made visible first; the exception and empty-data branches below hide it
        // again.
        loadDataFp();
        DynamicObject org = getOrg();
        Long orgId = org.getLong("id");
        Label orgLabel = this.getControl(KEY_ORG);
        orgLabel.setText(org.getString("name"));
        // 根据组织ID统计金额
        Map<String, DynamicObject> recentAccountBalances;
        try {
            // Only this one organization is queried; each value in the map is a balance row
            // carrying bank and bankaccount fields.
            recentAccountBalances = AccountBalanceHelper.getRecentAccountBalancesByOrg(Collections.singleton(orgId),amountHandler);
        } catch (MONException e) {
            // Any MONException first switches to the "maintain exchange rate" placeholder. Only
            // the missing-rate code is handled, by showing the list passed as the exception's
            // first argument; every other code is rethrown.
            loadNoExchangeFp();
            if (MONErrorCodeBox.NO_EXCHANGE_RATE.match(e)) {
                showExchangeRateException((List) e.getArgs()[0]);
                return;
            }
            throw e;
        }
        if (recentAccountBalances.isEmpty()){
            // Execution continues after this, so the total label is then set from the sum of no
            // rows and createRows empties the grid.
            loadNoDataFp();
        }
        // 资金总额
        BigDecimal totalAmt = AccountBalanceHelper.diffCurrencySumMoney(recentAccountBalances.values(),amountHandler);
        Label totalAmountLabel = this.getControl(KEY_TOTAL_AMOUNT);
        totalAmountLabel.setText(amountHandler.formatAmount(totalAmt));
        // 根据银行分组
        Map<Long,List<DynamicObject>> amountGroupByBankBeforeConverter = recentAccountBalances.values().stream().collect(Collectors.groupingBy(v -> v.getLong("bank")));
        // Each bank's rows are summed into one amount. Alongside, the number of distinct
        // bankaccount ids per bank is counted, so several balance rows for one account count once.
        Map<Long,BigDecimal> amountGroupByBankAfterConverter = amountGroupByBankBeforeConverter.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,
                entry ->AccountBalanceHelper.diffCurrencySumMoney(entry.getValue(), amountHandler)));
        // 每个银行下账号数量
        Map<Long, Integer> accountNums = amountGroupByBankBeforeConverter.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().stream().map(d->d.getLong("bankaccount")).collect(Collectors.toSet()).size()));
        // 按银行分组，统计金额
        Object[] bankIds = amountGroupByBankAfterConverter.keySet().toArray();
        // Only the banks that appear in the balances are queried, together with their category id,
        // category name and logo.
        List<DynamicObject> banksWithType = QueryServiceHelper.query("bd_finorginfo","id, name, bank_cate, bank_cate.name cateName,logo",new QFilter("id","in",bankIds).toArray());
        HashMap<Long,ListItem> amountGroupByBankType = new HashMap<>();
        for (DynamicObject bankWithType : banksWithType) {
            // Each queried bank scans all per-bank totals for its own id; Long and long are
            // compared by value here.
            amountGroupByBankAfterConverter.forEach((bankId, amount) -> {
                if (bankId == bankWithType.getLong("id")) { // 找到该银行
                    long bankCateId = bankWithType.getLong("bank_cate");
                    // An uncategorized bank (bank_cate 0) is keyed by its own id, and a
                    // categorized one by its category id, so banks in one category merge. Example:
                    // banks with totals 300 and 200 and account counts 2 and 1, both in one
                    // category, give a single item of 500 with 3 accounts.
                    long bankTypeId = bankCateId != 0 ? bankCateId : bankId;
                    Integer accountNumTemp = accountNums.get(bankId);
                    BigDecimal amt = amountGroupByBankType.containsKey(bankTypeId) ? amountGroupByBankType.get(bankTypeId).amount.add(amount) : amount;
                    Integer accountNum = amountGroupByBankType.containsKey(bankTypeId) ? amountGroupByBankType.get(bankTypeId).accountNum +
                            accountNumTemp : accountNumTemp;
                    // Each put replaces the item, so its logo comes from the last bank merged into
                    // it, while the amount and account count keep accumulating.
                    if (bankCateId == 0) {
                        amountGroupByBankType.put(bankTypeId, new ListItem(bankWithType.getString("name"), amt, "0", bankWithType.getString("logo"),accountNum));
                    } else {
                        amountGroupByBankType.put(bankTypeId, new ListItem(bankWithType.getString("cateName"), amt, "1", bankWithType.getString("logo"),accountNum));
                    }

                }
            });
        }

        // FundComparator orders items from largest to smallest amount.
        List<ListItem> sortedFund = amountGroupByBankType.values().stream().sorted(new FundComparator()).collect(Collectors.toList());
        List<ListItem> positiveFund = sortedFund.stream().filter(listItem -> BigDecimal.ZERO.compareTo(listItem.amount)<0).collect(Collectors.toList());
        if (!positiveFund.isEmpty()){
            // 存在正数余额资金
            BigDecimal totalPositiveAmt = positiveFund.stream().map(listItem -> listItem.amount).reduce(BigDecimal::add).get();
            BigDecimal oneHundred = new BigDecimal(100);
            // Share = amount × 100 / positive total, rounded half-up to two decimals. Example: 500
            // of a positive total of 800 gives "62.50%".
            positiveFund.forEach(listItem -> listItem.setPercent(listItem.amount.multiply(oneHundred).divide(totalPositiveAmt,2,RoundingMode.HALF_UP).toPlainString()+"%"));
        }
        // Zero and negative groups all show "0.00%" and keep their descending order after the
        // positive ones.
        List<ListItem> negativeFund = sortedFund.stream().filter(listItem -> BigDecimal.ZERO.compareTo(listItem.amount)>=0).collect(Collectors.toList());
        negativeFund.forEach( listItem ->listItem.setPercent("0.00%"));
        createRows(positiveFund,negativeFund);
    }
    /**
     * Shows the grid and hides the placeholder picture.
     */
    private void loadDataFp(){
        this.getView().setVisible(Boolean.TRUE , KEY_ENTRY);
        this.getView().setVisible(Boolean.FALSE , "defaultpicturefp");
    }
    private void loadNoDataFp(){
        // 无账户数据，展示无数据示意图
        this.getView().setVisible(Boolean.FALSE , KEY_ENTRY);
        this.getView().setVisible(Boolean.TRUE , "defaultpicturefp");
        Label totalAmountLabel = this.getControl(KEY_TOTAL_AMOUNT);
        // Both placeholder variants reset the total to a formatted zero; only the placeholder text
        // differs.
        totalAmountLabel.setText(amountHandler.formatAmount(BigDecimal.ZERO));
        Label defaultAmount = this.getControl("defaultlabel");
        defaultAmount.setText(ResManager.loadKDString("暂无数据","MonFundDistSub1MobFormPlugin_3", "tmc-mon-mobile"));
    }

    private void loadNoExchangeFp(){
        this.getView().setVisible(Boolean.FALSE , KEY_ENTRY);
        this.getView().setVisible(Boolean.TRUE , "defaultpicturefp");
        Label totalAmountLabel = this.getControl(KEY_TOTAL_AMOUNT);
        totalAmountLabel.setText(amountHandler.formatAmount(BigDecimal.ZERO));
        Label defaultAmount = this.getControl("defaultlabel");
        defaultAmount.setText(ResManager.loadKDString("请维护汇率", "MonFundDistSub1MobFormPlugin_4", "tmc-mon-mobile"));
    }

    private void createRows(List<ListItem> positiveFund, List<ListItem> negativeFund) {
        IDataModel model = getModel();
        // Old rows are deleted first, so reloading never stacks rows.
        model.deleteEntryData(KEY_ENTRY);
        int posiCount = positiveFund.size();
        if ( posiCount > 0){
            // batchCreateNewEntryRow returns the indexes of the new rows, which are filled in
            // positiveFund order.
            int[] rowIndex = model.batchCreateNewEntryRow(KEY_ENTRY, posiCount);
            for (int i = 0; i < posiCount; i++) {
                ListItem item = positiveFund.get(i);
                model.setValue(KEY_BANK_TYPE_NAME, item.bankTypeName, rowIndex[i]);
                model.setValue(KEY_AMOUNT, amountHandler.formatAmount(item.amount), rowIndex[i]);
                model.setValue(KEY_PERCENT, item.percent, rowIndex[i]);
                model.setValue(KEY_BANK_MARK, item.bankMark, rowIndex[i]);
                model.setValue(KEY_ICON, formatterIconUrl(item.iconUrl), rowIndex[i]);
                // The account count is stored as text in the grid.
                model.setValue("accountnum",item.accountNum.toString(),rowIndex[i]);
            }
        }
        // 追加不存在正资金的渠道
        int negaCount = negativeFund.size();
        if ( negaCount > 0){
            // New rows are appended after the posiCount positive rows, so non-positive groups
            // always follow them.
            int[] rowIndex = model.appendEntryRow(KEY_ENTRY, posiCount, negaCount);    // rowIndex是数组，数组元素的值是新建行的索引

            for (int i = 0; i < negaCount; i++) {
                ListItem item = negativeFund.get(i);
                model.setValue(KEY_BANK_TYPE_NAME, item.bankTypeName, rowIndex[i]);
                model.setValue(KEY_AMOUNT, amountHandler.formatAmount(item.amount), rowIndex[i]);
                model.setValue(KEY_PERCENT, item.percent, rowIndex[i]);
                model.setValue(KEY_BANK_MARK, item.bankMark, rowIndex[i]);
                model.setValue(KEY_ICON, formatterIconUrl(item.iconUrl), rowIndex[i]);
                model.setValue("accountnum",item.accountNum.toString(),rowIndex[i]);
            }
        }
    }

    private DynamicObject getOrg(){
        // Returns the referenced object behind the org id that initContext stored.
        return (DynamicObject) this.getModel().getValue(KEY_HIDDEN_ORG);
    }

    private static String formatterIconUrl(String url) {
        // A null or empty logo path is returned unchanged, and any other path is resolved by
        // PicUrlHelper.
        if (StringUtils.isNotEmpty(url)) {
            return PicUrlHelper.getRealPath(url);
        }
        return url;
    }

    /**
     * Holds one grid row; percent is filled in after sorting, when the positive total is known.
     */
    private  static class  ListItem{
        private String bankTypeName;
        private BigDecimal amount;
        /**
         * Holds "0" for a single bank and "1" for a bank category; it is passed on to the detail
         * page.
         */
        private String bankMark;
        private String iconUrl;
        private String percent;
        private Integer accountNum;

        public ListItem(String bankTypeName, BigDecimal amount, String bankMark, String iconUrl ,Integer accountNum) {
            this.bankTypeName = bankTypeName;
            this.amount = amount;
            this.bankMark = bankMark;
            this.iconUrl = iconUrl;
            this.accountNum = accountNum;
        }

        public void setPercent(String percent) {
            this.percent = percent;
        }
    }

    private  static class FundComparator implements Comparator<ListItem> {

        @Override
        public int compare(ListItem left, ListItem right) {
            // Comparing right to left, instead of left to right, gives descending order by amount.
            return right.amount.compareTo( left.amount);
        }
    }
}
