/*
 * Lists, for one bank or bank category, each organization's latest deposit balance on a mobile
 * page. initContext stores the "name" and "bankMark" custom parameters in hidden fields.
 * loadBalanceOfOneOrg reads the comma-separated "orgstr" organization ids and loads recent
 * balances with two aliased select lists. It keeps rows whose bank name or category name equals
 * the stored name, groups them by organization, and fills the grid with each group's amount, its
 * share of the positive total and its distinct account count. A row click opens the deposit detail
 * page for that row's organization with the stored bank mark and name.
 */
package kd.tmc.mon.formplugin.mobile;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mon.formplugin.mobile.manager.page.PageShowHelper;
import kd.tmc.mon.mobile.business.AccountBalanceHelper;

public class MonFundDistSubOrgMobFormPlugin extends AbstractBasicFormPlugin implements RowClickEventListener {
    //region 控件与属性 key
    private static final String KEY_ENTRY = "entryentity";
    private static final String KEY_BANK_LABEL = "banklabel";
    private static final String KEY_TOTAL_AMOUNT = "totalamountlabel";
    private static final String KEY_ORG_NAME = "orgnametext";
    private static final String KEY_AMOUNT = "amounttext";
    private static final String KEY_PERCENT = "percenttext";
    private static final String KEY_ORG_ID = "orgid";
    private static final String KEY_HIDDEN_BANKMARK = "bankmark";
    private static final String KEY_HIDDEN_BANKNAME = "banktypename";


    //endregion

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A false result is returned only when the show parameter itself is absent.
        boolean success = initContext();
        if (!success){
            getView().showErrorNotification(ResManager.loadKDString("初始化失败。",
                    "MonFundDistSub1MobFormPlugin_5", "tmc-mon-mobile"));
            // This page's placeholder only resets the total and does not set a placeholder
            // message.
            loadNoDataFp();
            return;
        }
        loadBalanceOfOneOrg();
        // 显示金额单位
        Label label = this.getControl("labelap2");
        label.setText(String.format(ResManager.loadKDString("银行存款（%1$s）","MonFundDistSub1MobFormPlugin_1", "tmc-mon-mobile"),amountHandler.getUnitAlias()));
    }
    @Override
    public void registerListener(EventObject e) {
        // 行点击
        super.registerListener(e);
        AbstractGrid entryGrid = this.getView().getControl(KEY_ENTRY);
        // Registering this plugin is what routes grid row taps to entryRowClick.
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
        DynamicObject curRow = entryEntity.get(row);
        String orgName = curRow.getString(KEY_ORG_NAME);
        String orgIdStr = curRow.getString(KEY_ORG_ID);
        // The bank mark and name come from the hidden header fields, so every row passes the same
        // values; only the org id varies per row.
        String bankMark = (String) model.getValue(KEY_HIDDEN_BANKMARK);
        String bankTypeName = (String)model.getValue(KEY_HIDDEN_BANKNAME);
        // Long.valueOf throws NumberFormatException if the row's orgid text is empty or not
        // numeric.
        Long orgId = Long.valueOf(orgIdStr);
        PageShowHelper pageShowHelper = new PageShowHelper(this);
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
        // Both values are stored as given, with no check on whether they are present.
        String bankTypeName = (String)formShowParameter.getCustomParam("name");
        String bankMark =(String) formShowParameter.getCustomParam("bankMark");
        IDataModel model = getModel();
        model.setValue(KEY_HIDDEN_BANKMARK,bankMark);
        model.setValue(KEY_HIDDEN_BANKNAME,bankTypeName);
        return true;
    }

    private void loadBalanceOfOneOrg() {
        loadDataFp();
        String bankName = getBankTypeName();
        String orgListStr = (String) this.getView().getFormShowParameter().getCustomParam("orgstr");
        // Ids are split on commas into a set, so duplicates collapse. Example: "101,102,101" gives
        // {101, 102}.
        Set<Long> orgList = Arrays.stream(orgListStr.split(",")).map(Long::valueOf).collect(Collectors.toSet());
        setOrgLabel(orgList);
        // The two select lists rename their differing source fields (company, accountbank,
        // bizdate) to common aliases such as org, bankaccount, bookdate, orgName, bankId, bankName
        // and bankCateName. Rows from either query can then be read the same way below.
        String casSelect ="org,amount,bankaccount,currency,bookdate";
        String beiSelect = "company org,amount,accountbank bankaccount,currency,bizdate bookdate";
        casSelect += ",org.name orgName";
        beiSelect += ",company.name orgName";
        casSelect +=",bankaccount.bank.id bankId, bankaccount.bank.name bankName, bankaccount.bank.bank_cate.name bankCateName";
        beiSelect += ",accountbank.bank.id bankId, accountbank.bank.name bankName, accountbank.bank.bank_cate.name bankCateName";
        Map<String, DynamicObject> recentAccountBalancesByOrg = AccountBalanceHelper.getRecentAccountBalancesByOrg(orgList, casSelect, beiSelect,amountHandler);
        // Matching is by name, not by id, so every bank or category that has the stored name is
        // included.
        List<DynamicObject> accountBalance = recentAccountBalancesByOrg.values().stream().filter(d ->  bankName.equals(d.getString("bankName"))|| bankName.equals(d.getString("bankCateName"))).collect(Collectors.toList());
        if (accountBalance.isEmpty()){
            // Execution continues, so the total is set from the sum of no rows and the grid is
            // emptied with no rows added.
            loadNoDataFp();
        }
        // 资金总额
        BigDecimal totalAmt = AccountBalanceHelper.diffCurrencySumMoney(accountBalance,amountHandler);
        Label totalAmountLabel =this.getControl(KEY_TOTAL_AMOUNT);
        totalAmountLabel.setText(amountHandler.formatAmount(totalAmt));
        Map<Long,List<DynamicObject>> amountGroupByOrgBeforeConverter = accountBalance.stream().collect(Collectors.groupingBy(v -> v.getLong("org")));
        List<Map<String,Object>> dataLst = new ArrayList<>(10);
        // One currency from amountHandler supplies the sign and precision used to format every
        // row.
        DynamicObject currencyObj = amountHandler.getCurrency();
        Set<Map.Entry<Long, List<DynamicObject>> > entrySet =  amountGroupByOrgBeforeConverter.entrySet();
        for (Map.Entry<Long, List<DynamicObject>> mapEntry : entrySet   ){
            Map<String,Object> data = new HashMap<>(16);
            List<DynamicObject> accountBalanceLst = mapEntry.getValue();
            data.put("id",mapEntry.getKey());
            // All rows in a group share one org, so the first row's org name stands for the group.
            data.put("name",accountBalanceLst.get(0).getString("orgName"));
            BigDecimal amount = AccountBalanceHelper.diffCurrencySumMoney(accountBalanceLst, amountHandler);
            data.put("amount", amount);
            // Counting distinct account ids keeps several balance rows of one account from being
            // counted twice.
            Set<Long> bankaccounts = accountBalanceLst.stream().map(d-> d.getLong("bankaccount")).collect(Collectors.toSet());
            int accountnum = bankaccounts.size();
            data.put("accountnum",accountnum);
            data.put("accountstr",bankaccounts.stream().map(String::valueOf).collect(Collectors.joining(",")));
            data.put("sign",currencyObj.getString("sign"));
            data.put("amtprecision",currencyObj.getInt("amtprecision"));
            data.put("displayAmount",amount);
            dataLst.add(data);
        }
        // Organizations are ordered from largest to smallest amount.
        dataLst.sort((left,right) -> ((BigDecimal)right.get("amount")).compareTo((BigDecimal)left.get("amount") ));
        // Only positive amounts are summed, starting from zero; division below happens only for
        // positive amounts, so the divisor is then above zero.
        BigDecimal totalPositiveAmount = dataLst.stream().map(v-> (BigDecimal)v.get("amount")).filter(v -> v.compareTo(BigDecimal.ZERO) > 0).reduce(BigDecimal.ZERO, BigDecimal::add);
        IDataModel model = getModel();
        model.deleteEntryData(KEY_ENTRY);
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        // Scrolls the client-side card grid back to the top before it is refilled.
        clientViewProxy.invokeControlMethod(KEY_ENTRY,"setCardScrollBartoTop",new Object[]{true});
        model.beginInit(); // 避免 多次调度 loadData
        // The collection was just emptied, so the new rows occupy indexes 0 to size−1 in dataLst
        // order.
        model.batchCreateNewEntryRow(KEY_ENTRY,dataLst.size());
        DynamicObjectCollection entryEntity = model.getEntryEntity(KEY_ENTRY);
        for (int i =0 ;i<dataLst.size();i++){
            DynamicObject entry = entryEntity.get(i);
            Map<String,Object> data = dataLst.get(i);
            Object id = data.get("id");
            entry.set(KEY_ORG_ID,id );
            entry.set(KEY_ORG_NAME,data.get("name"));
            BigDecimal amount = (BigDecimal)data.get("amount");
            BigDecimal percent = BigDecimal.ZERO;
            String percentStr = "0.00%";
            if ( amount.compareTo(BigDecimal.ZERO) >0){
                // Example: 300 of a positive total of 1200 gives "25.00%"; zero and negative
                // amounts keep "0.00%".
                percent = amount.multiply(new BigDecimal("100")).divide(totalPositiveAmount,2, RoundingMode.HALF_UP);
                percentStr = percent+"%";
            }
            entry.set(KEY_PERCENT,percentStr);
            BigDecimal displayAmount = (BigDecimal)data.get("displayAmount");
            entry.set(KEY_AMOUNT,amountHandler.formatAmount((String) data.get("sign"), (Integer) data.get("amtprecision"),displayAmount ));
            entry.set("accountnum",String.valueOf(data.get("accountnum")));
        }
        model.endInit();
        // Rows were written directly on the entry objects while the model was in init mode, so the
        // grid is refreshed explicitly here.
        this.getView().updateView(KEY_ENTRY);
    }

    private void setOrgLabel(Set<Long> orgIdsSet){
        List<Long> orgids = orgIdsSet.stream().collect(Collectors.toList());
        int orgSize = orgids.size();
        // Loads the names of at most the first three ids in the set's iteration order. With more
        // than three orgs, the label uses a localized pattern with those names and the full count,
        // e.g. three names and 5.
        if (EmptyUtil.isNoEmpty(orgids)) {
            List<Long> threeOrg = new ArrayList<>(3);
            for (int i=0;i<orgSize ;i++  ){
                if (i<3){
                    threeOrg.add(orgids.get(i));
                }
                if (i==3){
                    break;
                }
            }
            // Names are read through the bos_org cache, in whatever order the returned map yields
            // them.
            Map<Object, DynamicObject> orgDys = BusinessDataServiceHelper.loadFromCache(threeOrg.toArray(new Long[0]), "bos_org");
            String orgNames = orgDys.values().stream().map(d -> d.getString("name")).collect(Collectors.joining("、"));
            String formatStr = orgSize>3 ? String.format(ResManager.loadKDString("%s等%d个组织","MonStockDetailFormPlugin_2", "tmc-mon-mobile"),orgNames,orgSize) : orgNames;
            ((Label) this.getControl(KEY_BANK_LABEL)).setText(formatStr);
        }
    }
    private void loadDataFp(){
        this.getView().setVisible(Boolean.TRUE , KEY_ENTRY);
        this.getView().setVisible(Boolean.FALSE , "defaultpicturefp");
    }
    private void loadNoDataFp(){
        // 无账户数据，展示无数据示意图
        this.getView().setVisible(Boolean.FALSE , KEY_ENTRY);
        this.getView().setVisible(Boolean.TRUE , "defaultpicturefp");
        Label totalAmountLabel = this.getControl(KEY_TOTAL_AMOUNT);
        totalAmountLabel.setText(amountHandler.formatAmount(BigDecimal.ZERO));
    }

    private String getBankTypeName(){
        // Reads the bank or category name that initContext stored from the "name" parameter.
        return (String)getModel().getValue(KEY_HIDDEN_BANKNAME);
    }


}
