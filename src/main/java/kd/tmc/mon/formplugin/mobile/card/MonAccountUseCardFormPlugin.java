/*
 * Builds the mobile "bank deposit account distribution" card: a donut chart and a legend of bank
 * deposit balances, grouped either by account type or by top-level account purpose. On creation
 * and on each dimension click, loadData fetches recent balances per organisation and sums them per
 * bank account. It then groups the bank accounts by the chosen dimension into name/amount rows,
 * turns the rows into chart slices and legend rows, and restyles the two dimension buttons. The
 * selected dimension lives in the model field "accountvalue". The largest slice is left in the
 * page cache for dataMap to render as the card's summary content.
 */
package kd.tmc.mon.formplugin.mobile.card;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.mon.mobile.business.AccountBalanceHelper;
import kd.tmc.mon.mobile.business.BankAccountHelper;
import kd.tmc.mon.mobile.business.exception.MONErrorCodeBox;
import kd.tmc.mon.mobile.business.exception.MONException;

/**
 * 资金分布统计
 * 次级视图一级账号用途
 * 单个饼图，左侧展示饼图最大占比的字段【非zero】
 */
public class MonAccountUseCardFormPlugin extends AbstractCardFormPlugin {

    /**
     * Shared class-level logger, used by loadAccountData to trace the rows it built.
     */
    public static final Log logger = LogFactory.getLog(MonAccountUseCardFormPlugin.class);
    /**
     * Slice colours, assigned by slice position and wrapping after eight, so a ninth slice reuses
     * the first colour.
     */
    private static final String[] pieItemColors = new String[] {"#3F82FF", "#00B9FF", "#16DB62", "#FFD000", "#FF5062", "#9334FF", "#FF8000", "#D6B833"};
    /**
     * Serves both as the click-control key for the account-type button and as the value stored in
     * "accountvalue".
     */
    private static final String ACCOUNT_TYPE = "accounttype";
    /**
     * Serves both as the click-control key for the account-purpose button and as the value stored
     * in "accountvalue".
     */
    private static final String ACCOUNT_USE = "accountuse";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The title is set before loading data so the unit alias appears even when the data load
        // falls back to an empty or no-exchange-rate state.
        init();
        loadData();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The tips label and both dimension buttons all route to click below.
        addClickListeners("accountusetips", ACCOUNT_TYPE, ACCOUNT_USE);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key){
            case ACCOUNT_TYPE:
                // Stores the dimension before reloading, because loadAccountData and setRadioShow
                // both read it back from "accountvalue".
                getModel().setValue("accountvalue", ACCOUNT_TYPE);
                loadData();
                break;
            case ACCOUNT_USE:
                getModel().setValue("accountvalue", ACCOUNT_USE);
                loadData();
                break;
            case "accountusetips":
                String title = ResManager.loadKDString("银行存款账户分布", "MonAccountUseCardFormPlugin_7", "tmc-mon-mobile");
                String msg = ResManager.loadKDString("根据银行账户属性，包括账户类型或账户用途对银行存款余额进行分类，维度选择账户用途时，根据一级账户用途汇总", "MonAccountUseCardFormPlugin_8", "tmc-mon-mobile");
                // Only shows explanatory text; nothing is reloaded for the tips label.
                showMessage(title, msg);
                break;
            default:
                break;
        }
    }

    @Override
    protected void dataMap(HashMap<String, Object> args) {
        super.dataMap(args);
        // These values exist only after loadAccountData found at least one chart slice, since that
        // is where they are written.
        String amountText = getPageCache().get("amountText");
        String nameText = getPageCache().get("nameText");
        // Produces "name：amount unit", e.g. a purpose named Payroll holding the largest slice of
        // 1,200.00 gives "Payroll：1,200.00" followed by the unit alias.
        String content = String.format("%s：%s%s", nameText, amountText, amountHandler.getUnitAlias());
        args.put("title", CardEnum.FUND_COMPOSITION.getCaption());
        args.put("content", content);
        args.put("cellContent", content);
    }

    @Override
    protected void noDataMap(HashMap<String, Object> args) {
        super.noDataMap(args);
        args.put("title", CardEnum.FUND_COMPOSITION.getCaption());
    }

    @Override
    protected void loadNoExchangeFp() {
        super.loadNoExchangeFp();
        // Besides the superclass fallback, hides "flexpanelap" so no stale chart area stays
        // visible.
        getView().setVisible(Boolean.FALSE, "flexpanelap");
    }

    private void init() {
        ((Label) getControl(TITLE_LABEL)).setText(String.format(ResManager.loadKDString("银行存款账户分布（%s）", "MonAccountUseCardFormPlugin_0", "tmc-mon-mobile"), amountHandler.getUnitAlias()));
    }

    private void loadData(){
        // The superclass step runs first, and loadAccountData may then switch the card to a
        // no-data or no-exchange state; the button styling is refreshed afterwards in every case.
        loadDataFp();
        loadAccountData();
        setRadioShow();
    }

    private void setRadioShow(){
        String showRange = (String) getModel().getValue("accountvalue");
        // When "accountvalue" is neither dimension key, refreshAccountUseAndBtnStyle changes
        // neither button.
        refreshAccountUseAndBtnStyle(showRange);
    }

    private void loadAccountData() {
        Set<Long> orgIdList = getOrgIds();
        Map<String, DynamicObject> recentAccountBalances;
        try {
            // On any MONException the card first switches to the no-exchange layout. Only the
            // missing-exchange-rate case is handled here, by showing its first argument as a list;
            // every other error is rethrown after that switch.
            recentAccountBalances = AccountBalanceHelper.getRecentAccountBalancesByOrg(orgIdList, amountHandler);
        } catch (MONException e) {
            loadNoExchangeFp();
            if (MONErrorCodeBox.NO_EXCHANGE_RATE.match(e)) {
                showExchangeRateException((List)e.getArgs()[0]);
                return;
            }
            throw e;
        }
        // Balance records are regrouped by bank account, so one account with balances in several
        // currencies yields one list.
        Map<Long, List<DynamicObject>> amountGrp = recentAccountBalances.values().stream().collect(Collectors.groupingBy(v -> v.getLong("bankaccount")));
        Map<Long, BigDecimal> amountResult = new HashMap<>(amountGrp.size() * 2);
        Set<Map.Entry<Long, List<DynamicObject>>> entrySet = amountGrp.entrySet();
        for (Map.Entry<Long, List<DynamicObject>> entry : entrySet) {
            Long accountBankId = entry.getKey();
            List<DynamicObject> accountBalanceLst = entry.getValue();
            // The helper combines one account's balance records into a single amount using
            // amountHandler. amountResult is the only place where amounts are looked up by bank
            // account id later.
            BigDecimal sumTotalMoney = AccountBalanceHelper.diffCurrencySumMoney(accountBalanceLst, amountHandler);
            amountResult.put(accountBankId, sumTotalMoney);
        }
        // The total covers every account that has a balance, including accounts that never match a
        // grouping row.
        BigDecimal totalAmount = amountResult.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
        // Two line breaks put the formatted total above the "total funds" caption inside the ring.
        String title = amountHandler.formatAmount(totalAmount) + "\n\n" + ResManager.loadKDString("资金总额", "MonAccountUseCardFormPlugin_1", "tmc-mon-mobile");
        List<DynamicObject> accountBankList = queryAccountBankList();
        String radioType = (String) getModel().getValue("accountvalue");
        List<Map<String, Object>> dataList;
        if (ACCOUNT_TYPE.equals(radioType)) {
            // 账号类型
            Map<String, List<DynamicObject>> accountTypeBankGrp = accountBankList.stream().collect(Collectors.groupingBy(v -> v.getString("acctstyle")));
            // The type branch keeps every type group, with no top-three collapsing.
            dataList = processData(accountTypeBankGrp, amountResult);
        } else {
            // 账户用途
            Map<Long, List<DynamicObject>> accountBankGrp = accountBankList.stream().collect(Collectors.groupingBy(v -> v.getLong("acctproperty.id")));
            // A copy of the grouping is handed over. Purposes are then rolled up to their
            // top-level parent before names are looked up.
            Map<Long, List<DynamicObject>> accountBankResult = getAccountBankGrp(accountBankGrp.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
            // Only enabled purposes are returned, so a disabled or missing purpose gets the
            // "purpose not specified" name in processData.
            Map<Long, String> accountUseResult = queryAccountUseList(accountBankResult.keySet())
                    .stream().collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getString("name")));
            dataList = processData(accountBankResult, accountUseResult, amountResult, totalAmount);
        }
        logger.info("loadAccountData--dataList size:" + dataList.size());
        logger.info("loadAccountData--dataList size:" + SerializationUtils.toJsonString(dataList));
        // An empty row list happens when no bank accounts were found for the organisations.
        if (dataList.isEmpty()) {
            loadNoDataFp();
            return;
        }

        List<Map<String, Object>> pieChartDataList = processPieChartData(dataList);
        List<Map<String, Object>> legendDataList = processLegendData(dataList);

        // The pie list can be empty even when rows exist, for example when every row amount is
        // zero.
        if (pieChartDataList.isEmpty() || legendDataList.isEmpty()) {
            loadNoDataFp();
            return;
        }

        // 左侧 占比最大的一项
        pieChartDataList.sort((a, b) -> ((BigDecimal) b.get("value")).compareTo((BigDecimal) a.get("value")));
        Map<String, Object> shareResult = pieChartDataList.get(0);
        // The raw amount is stored, not the percentage, so dataMap shows money rather than a
        // share.
        getPageCache().put("amountText", amountHandler.formatAmount((BigDecimal) shareResult.get("amount")));
        getPageCache().put("nameText", (String) shareResult.get("name"));
        // 饼图
        loadPieChart(pieChartDataList, title, radioType);
        // 图例
        loadLegend(legendDataList);
    }

    private void loadPieChart(List<Map<String, Object>> dataList, String title, String radioType) {
        PieChart pieChart = getControl("piechartap");
        // Clearing first stops a dimension switch from adding a second series on top of the
        // previous one.
        pieChart.clearData();
        pieChart.setShowTitle(true);
        pieChart.setTitlePropValue("text", title);
        pieChart.setTitlePropValue("textStyle", Collections.singletonMap("fontSize", 14));
        // Centring the title places the total in the hole left by the 50% inner radius set below.
        pieChart.setTitleAlign(XAlign.center, YAlign.center);

        String name;
        if (ACCOUNT_TYPE.equals(radioType)) {
            name = ResManager.loadKDString("账号类型", "MonAccountUseCardFormPlugin_15", "tmc-mon-mobile");
        } else {
            name = ResManager.loadKDString("账号用途", "MonAccountUseCardFormPlugin_2", "tmc-mon-mobile");
        }
        PieSeries series = pieChart.createPieSeries(name);

        Map<String, Object> richMap = new HashMap<>();
        richMap.put("b", Collections.singletonMap("align", "left"));
        richMap.put("c", Collections.singletonMap("align", "left"));
        Map<String, Object> normalMap = new HashMap<>();
        // The "{c}%" formatter pairs with processPieChartData, which stores each slice's
        // percentage under "value".
        normalMap.put("formatter", "{c}%");
        normalMap.put("rich", richMap);
        Map<String, Object> labelMap = new HashMap<>();
        labelMap.put("show", Boolean.TRUE);
        labelMap.put("fontSize", 10);
        labelMap.put("normal", normalMap);

        // A minAngle of 3 is passed through as a series property, together with the label settings
        // and slice data.
        series.setPropValue("minAngle", 3);
        series.setPropValue("label", labelMap);
        series.setPropValue("data", dataList);
        series.setRadius("50%", "68%");

        pieChart.refresh();
    }

    private void loadLegend(List<Map<String, Object>> dataList) {
        IFormView view = this.getView();
        // The layout provides six legend slots, suffixed 0 to 5. Rows beyond the sixth are not
        // shown.
        int maxNum = 6;
        int size = dataList.size();
        for (int i = 0; i < size && i < maxNum; i++) {
            Map<String, Object> dataMap = dataList.get(i);
            Label useLabel = getControl("uselabel" + i);
            // A slot whose label control is absent is skipped, but its panel is still made
            // visible.
            if (useLabel != null) {
                useLabel.setText((String) dataMap.get("name"));
            }
            Label amountLabel = getControl("amountlabel" + i);
            if (amountLabel != null) {
                // The legend "value" is the formatted amount string from processLegendData, not
                // the chart percentage.
                amountLabel.setText((String) dataMap.get("value"));
            }
            view.setVisible(Boolean.TRUE,"pieitemfp"+i);
        }
        // Hides unused slots, e.g. with four rows, slots 4 and 5 are hidden. With six or more rows
        // this loop does not run.
        for (int j = size; j < maxNum; j++) {
            view.setVisible(Boolean.FALSE,"pieitemfp"+j);
        }
    }

    private List<Map<String, Object>> processData(Map<String, List<DynamicObject>> accountTypeBankGrp, Map<Long, BigDecimal> amountResult) {
        List<Map<String, Object>> dataList = new ArrayList<>();
        // Groups are keyed by the raw "acctstyle" string. A key absent from the enum map, or
        // mapped to blank, is labelled "other".
        Map<String, String> bankTypeMap = BankAccountTypeEnum.toMap();
        accountTypeBankGrp.forEach((id, list) -> {
            BigDecimal amount = BigDecimal.ZERO;
            for (DynamicObject dy : list) {
                long accountBankId = dy.getLong("id");
                BigDecimal accountAmount = amountResult.get(accountBankId);
                // Accounts without any balance record add nothing but still keep their group as a
                // row, possibly with amount zero.
                if (accountAmount != null) {
                    amount = amount.add(accountAmount);
                }
            }
            Map<String, Object> map = new HashMap<>();
            String accountTypeName = bankTypeMap.get(id);
            map.put("name", StringUtils.isBlank(accountTypeName) ? ResManager.loadKDString("其他", "MonAccountUseCardFormPlugin_3", "tmc-mon-mobile") : accountTypeName);
            map.put("amount", amount);
            dataList.add(map);
        });
        // Rows are returned largest amount first.
        dataList.sort((a, b) -> ((BigDecimal)b.get("amount")).compareTo((BigDecimal)a.get("amount")));
        return dataList;
    }

    private List<Map<String, Object>> processData(Map<Long, List<DynamicObject>> accountBankResult, Map<Long, String> accountUseResult, Map<Long, BigDecimal> amountResult, BigDecimal totalAmount) {
        List<Map<String, Object>> resultList = new ArrayList<>();
        accountBankResult.forEach((id, list) -> {
            BigDecimal amount = BigDecimal.ZERO;
            for (DynamicObject dy : list) {
                long accountBankId = dy.getLong("id");
                BigDecimal accountAmount = amountResult.get(accountBankId);
                if (accountAmount != null) {
                    amount = amount.add(accountAmount);
                }
            }
            Map<String, Object> map = new HashMap<>();
            // Key 0 holds accounts with no purpose. Both that key and keys with no enabled purpose
            // name are labelled "purpose not specified".
            map.put("name", id == 0 || !accountUseResult.containsKey(id) ? ResManager.loadKDString("未标明用途", "MonAccountUseCardFormPlugin_6", "tmc-mon-mobile") : accountUseResult.get(id));
            map.put("amount", amount);
            resultList.add(map);
        });

        int topNum = 3;
        int size = resultList.size();
        resultList.sort((a, b) -> ((BigDecimal)b.get("amount")).compareTo((BigDecimal)a.get("amount")));
        List<Map<String, Object>> list;
        // Example: amounts 50, 30, 10, 6 and 4 become rows 50, 30 and 10, plus an "other" row of
        // 10. With three rows or fewer the list is returned as is.
        if (size > topNum) {
            // 前三名的占比，剩下的占比合并为其他
            List<Map<String, Object>> firstList = resultList.stream().limit(topNum).collect(Collectors.toList());
            List<Map<String, Object>> secondList = resultList.stream().skip(topNum).collect(Collectors.toList());
            Map<String, Object> resultMap = new HashMap<>(4);
            BigDecimal amount = secondList.stream().map(v -> (BigDecimal) v.get("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            resultMap.put("name", ResManager.loadKDString("其他", "MonAccountUseCardFormPlugin_3", "tmc-mon-mobile"));
            resultMap.put("amount", amount);
            // The merged "other" row is appended last, so it may sit out of amount order.
            firstList.add(resultMap);
            list = firstList;
        } else {
            list = resultList;
        }

        return list;
    }

    private List<Map<String, Object>> processPieChartData(List<Map<String, Object>> list) {
        // Zero rows are dropped first. If any positive row exists only the positive rows are
        // charted; otherwise the negative rows are charted on their own.
        List<Map<String, Object>> curList = list.stream().filter(value -> ((BigDecimal) value.get("amount")).compareTo(BigDecimal.ZERO) != 0).collect(Collectors.toList());
        List<Map<String, Object>> resultList = curList.stream().filter(value -> ((BigDecimal) value.get("amount")).compareTo(BigDecimal.ZERO) > 0).collect(Collectors.toList());
        if (resultList.isEmpty()) {
            resultList = curList;
        }
        BigDecimal totalAmount = resultList.stream().map(value -> (BigDecimal) value.get("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        List<Map<String, Object>> dataList = new ArrayList<>(resultList.size());
        // When the chosen rows sum to zero, for example with an empty input, an empty list is
        // returned and the caller shows the no-data state.
        if (totalAmount.compareTo(BigDecimal.ZERO) != 0) {
            for (int i = 0; i < resultList.size(); i++) {
                Map<String, Object> map = resultList.get(i);
                BigDecimal amount = (BigDecimal)map.get("amount");
                Map<String, Object> dataMap = new HashMap<>(4);
                dataMap.put("name", map.get("name"));
                // Share is amount × 100 / total to two decimals, rounded half up. For example 30
                // of a 90 total gives 33.33.
                dataMap.put("value", (amount.multiply(new BigDecimal(100))).divide(totalAmount, 2, RoundingMode.HALF_UP));
                dataMap.put("amount", amount);
                // Colours follow the order of the filtered list, so positions 0 to 7 use the eight
                // colours and position 8 wraps to the first.
                dataMap.put("itemStyle", Collections.singletonMap("normal", Collections.singletonMap("color", pieItemColors[i % pieItemColors.length])));
                dataList.add(dataMap);
            }
        }
        return dataList;
    }

    private List<Map<String, Object>> processLegendData(List<Map<String, Object>> list) {
        List<Map<String, Object>> dataList = new ArrayList<>(list.size());
        // The legend is built from every row, zero and negative ones included, so it can list
        // entries the chart leaves out.
        list.forEach(map -> {
            Map<String, Object> dataMap = new HashMap<>(6);
            dataMap.put("name", map.get("name"));
            dataMap.put("value", amountHandler.formatAmount(map.get("amount")));
            dataList.add(dataMap);
        });
        return dataList;
    }

    private Map<Long, List<DynamicObject>> getAccountBankGrp(Map<Long, List<DynamicObject>> accountBankGrp) {
        Map<Long, List<DynamicObject>> result = new HashMap<>();
        // 可以把id为0，当做一级账号用途
        List<DynamicObject> accountList = accountBankGrp.get(0L);
        if (accountList != null) {
            result.put(0L, accountList);
        }
        Set<Long> accountUseIdList = accountBankGrp.keySet();
        DynamicObjectCollection accountUseList = queryAccountUseList(accountUseIdList);
        List<DynamicObject> filterList = accountUseList.stream().filter(dy -> dy.getLong("parent.id") != 0L).collect(Collectors.toList());
        // The recursion stops once no enabled purpose among the keys has a non-zero parent,
        // meaning every remaining key is top-level, disabled or unknown.
        if (filterList.isEmpty()) {
            result.putAll(accountBankGrp);
            return result;
        }
        // 停用或不存在的用途无法上卷，保留其分组
        accountBankGrp.forEach((id, list) -> {
            // Keys with no enabled purpose record cannot be rolled up, so their account lists are
            // copied over unchanged.
            if (accountUseList.stream().noneMatch(dy -> dy.getLong("id") == id)) {
                result.put(id, list);
            }
        });
        // Purposes are grouped by their parent id, so a parent key of 0 means the purposes
        // themselves are top-level.
        Map<Long, List<DynamicObject>> parentAccountUseGrp = accountUseList.stream().collect(Collectors.groupingBy(v -> v.getLong("parent.id")));
        parentAccountUseGrp.forEach((k, v) -> {
            List<Long> idList = v.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
            if (k == 0) {
                idList.forEach(id -> {
                    Set<DynamicObject> set = new HashSet<>();
                    List<DynamicObject> list = result.get(id);
                    if (list != null) {
                        set.addAll(list);
                    }
                    // The id came from a query filtered on this map's key set, so its account list
                    // is present. The set merges it with accounts that a child already rolled up
                    // into it.
                    set.addAll(accountBankGrp.get(id));
                    result.put(id, new ArrayList<>(set));
                });
            } else {
                Set<DynamicObject> set = new HashSet<>();
                // Children's accounts are merged under their parent id. For example, purpose 2
                // (parent 1) holding account x and purpose 1 (parent 0) holding y become key 1
                // with {x, y}, whichever group is visited first.
                idList.forEach(id -> set.addAll(accountBankGrp.get(id)));
                List<DynamicObject> list = result.get(k);
                if (list != null) {
                    set.addAll(list);
                }
                result.put(k, new ArrayList<>(set));
            }
        });
        // Each pass lifts purposes one level, so the next pass checks the parents in turn until
        // only top-level keys are left.
        return getAccountBankGrp(result);
    }

    private DynamicObjectCollection queryAccountUseList(Set<Long> idList) {
        // Both filters apply together, so only enabled purposes whose id is in the given set are
        // returned.
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter idFilter = new QFilter("id", "in", idList);
        return QueryServiceHelper.query("bd_acctpurpose", "id,parent.id,name", new QFilter[]{enableFilter, idFilter});
    }

    private List<DynamicObject> queryAccountBankList() {
        Set<Long> orgIdList = getOrgIds();
        // The two dimensions use "acctstyle" and "acctproperty.id", and processData uses "id" to
        // look up the amounts.
        String selectFields = "id,company,currency,defaultcurrency,issetbankinterface,finorgtype,acctproperty.name,acctproperty.id,acctstyle";
        return BankAccountHelper.getAllBankAccountsByOrgs(orgIdList, selectFields);
    }

    /**
     * @description 更新选择范围的当前选中态和未选中态的ui
     */
    private void refreshAccountUseAndBtnStyle(String showRange){
        // The two checks give the selected button the first style and the other button the second.
        if(ACCOUNT_TYPE.equals(showRange)){
            refreshClickedBtn(ACCOUNT_TYPE);
            refreshNotClickedBtn(ACCOUNT_USE);
        }
        if(ACCOUNT_USE.equals(showRange)){
            refreshClickedBtn(ACCOUNT_USE);
            refreshNotClickedBtn(ACCOUNT_TYPE);
        }
    }

    private void refreshClickedBtn(String key){
        HashMap<Object, Object> clickedBorderStyle = new HashMap<>();
        clickedBorderStyle.put("t", "0px");
        clickedBorderStyle.put("r", "0px");
        clickedBorderStyle.put("b", "0px");
        clickedBorderStyle.put("l", "0px");
        HashMap<String, Object> cssOfClickedBtn = new HashMap<>();
        cssOfClickedBtn.put("bc", "#3F82FF");
        cssOfClickedBtn.put("fc", "#ffffff");
        cssOfClickedBtn.put("s", Collections.singletonMap("b", clickedBorderStyle));
        // The selected button gets "#3F82FF" under bc, "#ffffff" under fc, and "0px" on all four
        // t/r/b/l entries.
        getView().updateControlMetadata(key, cssOfClickedBtn);
    }

    private void refreshNotClickedBtn(String key){
        HashMap<Object, Object> notClickedBorderStyle = new HashMap<>();
        notClickedBorderStyle.put("t", "0.5px_solid_#CCCCCC");
        notClickedBorderStyle.put("r", "0.5px_solid_#CCCCCC");
        notClickedBorderStyle.put("b", "0.5px_solid_#CCCCCC");
        notClickedBorderStyle.put("l", "0.5px_solid_#CCCCCC");
        HashMap<String, Object> cssOfNoClickedBtn = new HashMap<>();
        cssOfNoClickedBtn.put("bc", "#ffffff");
        cssOfNoClickedBtn.put("fc", "#666666");
        cssOfNoClickedBtn.put("s", Collections.singletonMap("b", notClickedBorderStyle));
        // The unselected button gets "#ffffff" under bc, "#666666" under fc, and
        // "0.5px_solid_#CCCCCC" on all four t/r/b/l entries.
        getView().updateControlMetadata(key, cssOfNoClickedBtn);
    }
}
