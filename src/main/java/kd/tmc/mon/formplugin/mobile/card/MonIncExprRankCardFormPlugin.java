/*
 * Builds a mobile card that ranks the three largest bank journal entries in the card's
 * organisations and date range, either by outflow or by inflow. afterCreateNewData runs init,
 * which sets the model field "rankradiovalue" to "outrank", and then loadData. The two rank
 * buttons rewrite that field and call loadData again. loadData converts each entry's amount into
 * one currency and sorts by that amount, then by book date, newest first. It fills three indexed
 * row panels and stores each row's id and entity name in the model for the row click handlers. On
 * the outflow tab it also caches the top entry's date, amount and purpose in the page cache, where
 * dataMap reads them.
 */
package kd.tmc.mon.formplugin.mobile.card;

import java.math.BigDecimal;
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.mon.formplugin.mobile.manager.page.PageShowHelper;
import kd.tmc.mon.mobile.business.AmountHandler;
import kd.tmc.mon.mobile.business.FundFlowHelper;
import kd.tmc.mon.mobile.utils.DateUtils;

/**
 *
 * @Description: 资金流量排行卡片
 */
public class MonIncExprRankCardFormPlugin extends AbstractCardFormPlugin {
    /**
     * Control keys. The suffixes 0 to 2 of the rankfp panels match the index i that loadData
     * appends to datelabel, amountlabel, outorglabel, uselabel, idtext and entityname.
     */
    private static final String RANK_OUT_BTN = "outrankbtn";
    private static final String RANK_IN_BTN = "inrankbtn";
    private static final String RANK_FP_0 = "rankfp0";
    private static final String RANK_FP_1 = "rankfp1";
    private static final String RANK_FP_2 = "rankfp2";
    private static final String RANK_MORE_FLEX = "morelabel";
    private static final String KEY_LINK_TO_SUM = "sumlabel";

    private static final String RANK_TIPS = "incexpranktips";

    // region super method

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // init has to run first because loadData reads "rankradiovalue", which init sets to
        // "outrank".
        init();
        loadData();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only these keys reach the switch in click.
        addClickListeners(RANK_OUT_BTN, RANK_IN_BTN, RANK_FP_0, RANK_FP_1, RANK_FP_2, RANK_MORE_FLEX, RANK_TIPS, KEY_LINK_TO_SUM);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        switch (control.getKey()) {
            case RANK_OUT_BTN:
                // The stored tab decides which amount field and button styles loadData uses. The
                // more and sum links read it later as well.
                getModel().setValue("rankradiovalue", "outrank");
                loadData();
                break;
            case RANK_IN_BTN:
                getModel().setValue("rankradiovalue", "inrank");
                loadData();
                break;
            case RANK_FP_0:
                // Reads the id and entity name that loadData stored in the model for row 0.
                new PageShowHelper(this).jumpToFundTrafficJournalPage(getModel().getValue("idtext0"), (String) getModel().getValue("entityname0"));
                break;
            case RANK_FP_1:
                new PageShowHelper(this).jumpToFundTrafficJournalPage(getModel().getValue("idtext1"), (String) getModel().getValue("entityname1"));
                break;
            case RANK_FP_2:
                new PageShowHelper(this).jumpToFundTrafficJournalPage(getModel().getValue("idtext2"), (String) getModel().getValue("entityname2"));
                break;
            case RANK_MORE_FLEX: {
                String tab = (String) getModel().getValue("rankradiovalue");
                // The date range forwarded here is the raw "dateRange" custom parameter of the
                // show parameter, not the value returned by getDateRange.
                String dateRangeStr = (String) getView().getFormShowParameter().getCustomParam("dateRange");
                new PageShowHelper(this).jumpToFundRankPage(tab, dateRangeStr);
                break;
            }
            case RANK_TIPS:
                String title = ResManager.loadKDString("资金流量排行", "MonIncExprRankCardFormPlugin_7", "tmc-mon-mobile");
                String msg = ResManager.loadKDString("取银行日记账数据，按金额+日期从大到小排列", "MonIncExprRankCardFormPlugin_8", "tmc-mon-mobile");
                showMessage(title, msg);
                break;
            case KEY_LINK_TO_SUM: {
                String tabKey = (String) getModel().getValue("rankradiovalue");
                // "inrank" maps to the customer tab. Any other value, including "outrank" or null,
                // maps to the supplier tab.
                if ("inrank".equalsIgnoreCase(tabKey)) {
                    tabKey = "customertab";
                } else {
                    tabKey = "suppliertab";
                }
                String dateRangeString = (String) getView().getFormShowParameter().getCustomParam("dateRange");
                new PageShowHelper(this).jumpToEvaluationPage(tabKey, dateRangeString);
                break;
            }
        }
    }

    /**
     * 数据封装
     *
     * @param args
     */
    @Override
    protected void dataMap(HashMap<String, Object> args) {
        super.dataMap(args);
        // Only the outflow branch of loadData writes these cache keys, so after an inflow load
        // they keep whatever was cached before.
        String bookDateText = getPageCache().get("bookDateText");
        String nameText = getPageCache().get("nameText");
        String amountText = getPageCache().get("amountText");
        // When nothing is cached, a formatted zero stands in, so the content never shows an empty
        // amount.
        if (StringUtils.isEmpty(amountText)) {
            amountText = amountHandler.formatAmount(BigDecimal.ZERO);
        }
        String content = String.format(
                ResManager.loadKDString("日期：%1$s %n用途：%2$s %n流出金额：%3$s%4$s", "MonIncExprRankCardFormPlugin_6", "tmc-mon-mobile"),
                bookDateText, nameText, amountText, amountHandler.getUnitAlias());
        args.put("title", CardEnum.FUND_INC_EXP_RANK.getCaption());
        args.put("content", content);
        args.put("cellContent", content);
    }

    /**
     * 无数据显示
     *
     * @param args
     */
    @Override
    protected void noDataMap(HashMap<String, Object> args) {
        super.noDataMap(args);
        args.put("title", CardEnum.FUND_INC_EXP_RANK.getCaption());
    }

    // endregion

    // region event method

    private void init() {
        getModel().setValue("rankradiovalue", "outrank");

        ((Label) getControl(TITLE_LABEL)).setText(String.format(
                ResManager.loadKDString("资金流量排行（%1$s）", "MonIncExprRankCardFormPlugin_0", "tmc-mon-mobile"),
                amountHandler.getUnitAlias()));

        // On a shared page the rows cannot be clicked and the links to the summary and the full
        // ranking are hidden.
        if (isSharePage()) {
            setClickable(false, RANK_FP_0);
            setClickable(false, RANK_FP_1);
            setClickable(false, RANK_FP_2);
            getView().setVisible(Boolean.FALSE, new String[] { KEY_LINK_TO_SUM });
            getView().setVisible(Boolean.FALSE, new String[] { RANK_MORE_FLEX });
        }
    }

    /**
     * 读取数据：银行日记账；
     * 取数据，转成对应币种金额，排序（金额、日期），转成对应用户币种金额。
     */
    private void loadData() {
        // 加载卡片内label值
        loadDataFp();

        IFormView view = getView();
        Set<Long> orgIds = getOrgIds();
        Date startDate = getDateRange().getStartDate();
        // getNextDay(end, 1) passes the day after the range's end date as the upper bound to
        // getBankJournals.
        Date endDate = DateUtils.getNextDay(getDateRange().getEndDate(), 1);
        String range = (String) getModel().getValue("rankradiovalue");

        String amountField;
        // "outrank" reads creditamount. Any other value, including "inrank", reads debitamount.
        if ("outrank".equals(range)) {
            amountField = "creditamount";
        } else {
            amountField = "debitamount";
        }

        // Button styles change only for the two known tab values.
        if ("inrank".equals(range)) {
            refreshClickedBtn(RANK_IN_BTN);
            refreshNotClickedBtn(RANK_OUT_BTN);
        } else if ("outrank".equals(range)) {
            refreshClickedBtn(RANK_OUT_BTN);
            refreshNotClickedBtn(RANK_IN_BTN);
        }

        List<DynamicObject> bankJournalsInDateRange = FundFlowHelper.getBankJournals(orgIds, startDate, endDate);
        // With no journals the no-data panels are shown before any exchange-rate check.
        if (bankJournalsInDateRange.isEmpty()) {
            loadNoDataFp();
            return;
        }

        // 校验汇率配置
        Set<Long> currencySet = bankJournalsInDateRange.stream().map(journal -> journal.getLong("currency")).collect(Collectors.toSet());
        // If even one journal currency has no exchange rate configured, the whole card switches to
        // the no-exchange state.
        List<String> noExchangeRateCurrency = this.amountHandler.verifyExchangeRate(currencySet);
        if (!noExchangeRateCurrency.isEmpty()) {
            showExchangeRateException(noExchangeRateCurrency);
            loadNoExchangeFp();
            return;
        }

        // This local handler shadows the amountHandler field. Conversion uses
        // AmountHandler.getAmountHandler(), while the rate check above used the field.
        AmountHandler amountHandler = AmountHandler.getAmountHandler();
        HashMap<Long, BigDecimal> amountOfPerJournal = new HashMap<>((int) (bankJournalsInDateRange.size() * 1.5));
        bankJournalsInDateRange.forEach(e -> {
            BigDecimal convertedAmount = amountHandler.convertByCurrency(e.getLong("currency"), e.getBigDecimal(amountField));
            // The map is keyed by journal id and is sized at 1.5 times the list size. It is the
            // only source of the converted amounts used for sorting, filtering and the cached
            // amount.
            amountOfPerJournal.put(e.getLong("id"), convertedAmount);
        });

        // 集合排序
        List<DynamicObject> resultList = new ArrayList<>();
        // 按金额分类
        Map<BigDecimal, List<DynamicObject>> map = bankJournalsInDateRange.stream().collect(Collectors.groupingBy(v -> amountOfPerJournal.get(v.getLong("id"))));
        // 分类key值list
        List<BigDecimal> keyList = new ArrayList<>(map.keySet());

        // 按map的key值倒序排序
        keyList.sort(Comparator.reverseOrder());
        // Example: converted amounts 500 (on the 3rd), 300 and 500 (on the 5th) give the keys
        // [500, 300]. The two 500 entries come out as the 5th before the 3rd, followed by the 300
        // entry.
        keyList.forEach(k -> {
            List<DynamicObject> mapList = map.get(k);
            // 同一金额按日期倒序排列
            if (mapList.size() > 1) {
                // Comparing b to a orders book dates from newest to oldest within one amount.
                mapList.sort((a, b) -> b.getDate("bookdate").compareTo(a.getDate("bookdate")));
            }
            resultList.addAll(mapList);
        });

        // Sorting is descending, so zero and negative amounts sit at the end. Filtering after
        // limit(3) therefore drops only those and leaves zero to three rows.
        List<DynamicObject> sortedTop3BankJournals = resultList.stream().limit(3)
                .filter(e -> amountOfPerJournal.get(e.getLong("id")).compareTo(BigDecimal.ZERO) > 0)
                .collect(Collectors.toList());

        // This happens when none of the top amounts is above zero, for example when every journal
        // has zero in the chosen field.
        if (sortedTop3BankJournals.isEmpty()) {
            loadNoDataFp();
            return;
        }

        List<Long> ids = sortedTop3BankJournals.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
        // Fetches the fund flow item names of entries with sequence 0 or 1 for the chosen
        // journals, so one journal can return up to two rows.
        DynamicObjectCollection entries = QueryServiceHelper.query("cas_bankjournalentry", "billid, e_fundflowitem.name",
                new QFilter("billid", "in", ids).and(new QFilter("e_seq","in",new int[]{0, 1})).toArray());

        // 用于流出排行
        if ("outrank".equals(range)) {
            // The first row is the largest outflow, and its values feed the card summary built in
            // dataMap.
            DynamicObject dynamicObject = sortedTop3BankJournals.get(0);
            String bookDate = DateUtils.formatString(dynamicObject.getDate("bookdate"), "yyyy.MM.dd");
            String amount = amountHandler.formatAmount(amountOfPerJournal.get(dynamicObject.getLong("id")));
            String name = "";
            // The loop keeps the name of the last matching entry, even an empty one. An empty
            // result falls back to the "purpose not specified" text.
            for (DynamicObject e : entries) {
                if (e.getLong("billid") == dynamicObject.getLong("id")) {
                    name = e.getString("e_fundflowitem.name");
                }
            }
            if (StringUtils.isEmpty(name)) {
                name = ResManager.loadKDString("未标明用途", "MonIncExprRankCardFormPlugin_3", "tmc-mon-mobile");
            }
            this.getPageCache().put("bookDateText", bookDate);
            this.getPageCache().put("amountText", amount);
            this.getPageCache().put("nameText", name);
        }

        DynamicObject bj;
        IDataModel model = getModel();
        // Rows are filled in sorted order, so row 0 holds the largest amount.
        int bjNum = sortedTop3BankJournals.size();
        for (int i = 0; i < bjNum; i++) {
            bj = sortedTop3BankJournals.get(i);

            ((Label) getControl("datelabel" + i)).setText(DateUtils.formatString(bj.getDate("bookdate"), "yyyy.MM.dd"));
            ((Label) getControl("amountlabel" + i)).setText(
                    amountHandler.formatAmount(bj.getString("currency.sign"), bj.getInt("currency.amtprecision"), bj.getBigDecimal(amountField)));
            ((Label) getControl("outorglabel" + i)).setText(String.format(
                    ResManager.loadKDString("组织：%1$s", "MonIncExprRankCardFormPlugin_9", "tmc-mon-mobile"), bj.getString("orgName")));

            // The click handlers for rankfp0 to rankfp2 read these values back.
            model.setValue("idtext" + i, bj.getLong("id"));
            model.setValue("entityname" + i, bj.get("entityname"));

            boolean setUse = false;
            for (DynamicObject e : entries) {
                // A later matching entry with a non-empty name overwrites the label set by an
                // earlier one.
                if (e.getLong("billid") == bj.getLong("id") && StringUtils.isNotEmpty(e.getString("e_fundflowitem.name"))) {
                    ((Label) getControl("uselabel" + i)).setText(String.format(ResManager.loadKDString("用途：%1$s",
                            "MonIncExprRankCardFormPlugin_10", "tmc-mon-mobile"), e.getString("e_fundflowitem.name")));
                    setUse = true;
                }
            }
            // Only when no entry gave a non-empty name does the row get the "purpose not
            // specified" text.
            if (!setUse) {
                ((Label) getControl("uselabel" + i)).setText(
                        ResManager.loadKDString("用途：未标明用途", "MonIncExprRankCardFormPlugin_11", "tmc-mon-mobile"));
            }
            view.setVisible(Boolean.TRUE, new String[] { "rankfp" + i });
        }

        // 0-2 共3个卡片，根据实际条数隐藏其余的
        int maxNum = 3;
        // Example: with one row, bjNum is 1, so rankfp1 and rankfp2 are hidden.
        for (int j = bjNum; j < maxNum; j++) {
            view.setVisible(Boolean.FALSE, new String[] { "rankfp" + j });
        }
    }

    /**
     * 刷新按钮，已点击
     */
    private void refreshClickedBtn(String key) {
        // Marks the button as selected. It sends the colour values #3F82FF and #ffffff and
        // zero-width borders on the t, r, b and l sides through updateControlMetadata.
        Map<Object, Object> clickedBorderStyle = new HashMap<>();
        clickedBorderStyle.put("t", "0px");
        clickedBorderStyle.put("r", "0px");
        clickedBorderStyle.put("b", "0px");
        clickedBorderStyle.put("l", "0px");

        Map<String, Object> cssOfClickedBtn = new HashMap<>();
        cssOfClickedBtn.put("bc", "#3F82FF");
        cssOfClickedBtn.put("fc", "#ffffff");
        cssOfClickedBtn.put("s", Collections.singletonMap("b", clickedBorderStyle));
        getView().updateControlMetadata(key, cssOfClickedBtn);
    }

    /**
     * 刷新按钮，未点击
     */
    private void refreshNotClickedBtn(String key) {
        // Marks the button as not selected. It sends a 0.5px grey border on all four sides and the
        // colour values #ffffff and #666666.
        Map<Object, Object> notClickedBorderStyle = new HashMap<>();
        notClickedBorderStyle.put("t", "0.5px_solid_#CCCCCC");
        notClickedBorderStyle.put("r", "0.5px_solid_#CCCCCC");
        notClickedBorderStyle.put("b", "0.5px_solid_#CCCCCC");
        notClickedBorderStyle.put("l", "0.5px_solid_#CCCCCC");

        Map<String, Object> cssOfNoClickedBtn = new HashMap<>();
        cssOfNoClickedBtn.put("bc", "#ffffff");
        cssOfNoClickedBtn.put("fc", "#666666");
        cssOfNoClickedBtn.put("s", Collections.singletonMap("b", notClickedBorderStyle));
        getView().updateControlMetadata(key, cssOfNoClickedBtn);
    }

    // endregion

}
