/*
 * Drives a mobile card that shows fund inflow and outflow totals for the current month or the
 * current year. The model value "incexpradiovalue" is the one piece of state: init sets it to
 * "month", the two period buttons overwrite it, and each date helper reads it to pick its range.
 * setTraceInfo asks FundFlowHelper for counts and sums over the selected orgs, fills the four
 * labels and sizes a proportional income/expense bar. Month totals are kept as formatted text in
 * the page cache so dataMap can build the card's template content later.
 */
package kd.tmc.mon.formplugin.mobile.card;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.tmc.mon.formplugin.mobile.daterange.DateRangeEnum;
import kd.tmc.mon.formplugin.mobile.manager.page.PageShowHelper;
import kd.tmc.mon.mobile.business.FundFlowHelper;
import kd.tmc.mon.mobile.business.exception.MONErrorCodeBox;
import kd.tmc.mon.mobile.business.exception.MONException;
import kd.tmc.mon.mobile.utils.DateUtils;

/**
 * 资金流量，卡片
 */
public class MonFundTrafficCardFormPlugin extends AbstractCardFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // init must run before loadData: loadData switches on "incexpradiovalue", and a switch on
        // a null String throws NullPointerException.
        init();
        loadData();

        ((Label) getControl(TITLE_LABEL))
                .setText(String.format(ResManager.loadKDString("资金流量（%1$s）","MonFundTrafficCardFormPlugin_0","tmc-mon-mobile"), amountHandler.getUnitAlias()));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // These keys are exactly the cases handled in click; a new clickable control needs an
        // entry in both places.
        this.addClickListeners("curmonthbtn", "curyearbtn","contentfp","fundtraffictips");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control) evt.getSource();
        switch (control.getKey()) {
            case "curyearbtn":
                // Setting the period before reloading is what changes the result, since
                // getTraceDate and the button styling both read this value.
                getModel().setValue("incexpradiovalue", "year");
                loadData();
                break;
            case "curmonthbtn":
                getModel().setValue("incexpradiovalue", "month");
                loadData();
                break;
            case "contentfp":
                // Passes the current period as JSON so the detail page opens on the same month or
                // year the card shows.
                new PageShowHelper(this).jumpToFundTrafficPage(getDateRangeStr());
                break;
            case "fundtraffictips":
                String title = ResManager.loadKDString("资金流量","MonFundTrafficCardFormPlugin_9","tmc-mon-mobile");
                String msg = getTipsMsgByDataSource();
                showMessage(title,msg);
                break;
            default:
                break;
        }
    }

    @Override
    protected void dataMap(HashMap<String, Object> args) {
        super.dataMap(args);

        // The cached texts are written only after a month load that reaches the end of
        // setTraceInfo, so they can be empty, and zero is shown instead. The content always labels
        // them as this month.
        String inTotalAmountText = getPageCache().get("inTotalAmountText");
        String outTotalAmountText = getPageCache().get("outTotalAmountText");
        if (StringUtils.isEmpty(inTotalAmountText)) {
            inTotalAmountText = amountHandler.formatAmount(BigDecimal.ZERO);
        }
        if (StringUtils.isEmpty(outTotalAmountText)) {
            outTotalAmountText = amountHandler.formatAmount(BigDecimal.ZERO);
        }

        String unitAlias = amountHandler.getUnitAlias();
        String content = String.format(ResManager.loadKDString("本月收入：%1$s%2$s %n本月支出：%3$s%4$s","MonFundTrafficCardFormPlugin_8","tmc-mon-mobile"), inTotalAmountText, unitAlias, outTotalAmountText, unitAlias);

        // 填充模板参数，标题 + 内容
        args.put("title", CardEnum.FUND_TRAFFIC.getCaption());
        args.put("content", content);
        args.put("cellContent", content);
    }

    /**
     * Only the title is supplied when there is no data; the content and cellContent keys stay
     * unset.
     */
    @Override
    protected void noDataMap(HashMap<String, Object> args) {
        super.noDataMap(args);

        args.put("title", CardEnum.FUND_TRAFFIC.getCaption());
    }

    private void init() {
        getModel().setValue("incexpradiovalue", "month");

        // 分享页面，内容界面不可点击
        if (isSharePage()) {
            // On a shared page the content panel cannot open the detail page.
            setClickable(false, "contentfp");
        }
    }

    private void loadData() {
        loadDataFp();
        setTraceInfo();
    }

    private void setTraceInfo() {

        String timeRange = (String) getModel().getValue("incexpradiovalue");

        // 快捷按钮刷新
        refreshTraceInfoAndBtnStyle(timeRange);

        // 获取日期
        Date[] traceDate = getTraceDate();

        // 获取组织
        Set<Long> orgLst = getOrgIds();

        Map<String, BigDecimal> resultMap;
        try {
            // 资金流量数额整理
            resultMap = FundFlowHelper.sumTraceMoney(orgLst, traceDate[0], traceDate[1]);
        } catch (MONException e) {
            // Any MONException switches the card to the no-exchange panel. Only the
            // missing-exchange-rate case is handled here, by showing the string list from the
            // exception's first argument; any other error is rethrown.
            loadNoExchangeFp();

            if (MONErrorCodeBox.NO_EXCHANGE_RATE.match(e)) {
                showExchangeRateException((List<String>) e.getArgs()[0]);
                return;
            }
            throw e;
        }

        BigDecimal inCount = resultMap.get("incount");
        BigDecimal outCount = resultMap.get("outcount");
        BigDecimal inTotal = resultMap.get("inTotal");
        BigDecimal outTotal = resultMap.get("outTotal");

        IFormView view = this.getView();

        // 收支笔数和金额均为0时，不显示比例条
        if (inCount.compareTo(BigDecimal.ZERO) == 0 && inTotal.compareTo(BigDecimal.ZERO) == 0
                && outCount.compareTo(BigDecimal.ZERO) == 0 && outTotal.compareTo(BigDecimal.ZERO) == 0) {

            ((Label) getControl("inccountlabel")).setText(ResManager.loadKDString("收入","MonFundTrafficCardFormPlugin_1","tmc-mon-mobile"));
            ((Label) getControl("incamountlabel")).setText(amountHandler.formatAmount(inTotal));

            ((Label) getControl("expcountlabel")).setText(ResManager.loadKDString("支出","MonFundTrafficCardFormPlugin_2","tmc-mon-mobile"));
            ((Label) getControl("expamountlabel")).setText(amountHandler.formatAmount(outTotal));

            // With every count and amount at zero, the labels drop the count suffix and the bar is
            // hidden. The early return also skips the page-cache step, so cached month texts keep
            // their earlier value.
            view.setVisible(Boolean.FALSE, "incexpbarfp");
            return;
        }

        ((Label) getControl("inccountlabel")).setText(String.format(ResManager.loadKDString("收入（%1$s笔）","MonFundTrafficCardFormPlugin_10","tmc-mon-mobile"), inCount));
        ((Label) getControl("incamountlabel")).setText(amountHandler.formatAmount(inTotal));

        ((Label) getControl("expcountlabel")).setText(String.format(ResManager.loadKDString("支出（%1$s笔）","MonFundTrafficCardFormPlugin_11","tmc-mon-mobile"), outCount));
        ((Label) getControl("expamountlabel")).setText(amountHandler.formatAmount(outTotal));

        // The bar is sized only when the two amounts add up to something non-zero. Otherwise its
        // visibility is left as it was, but the labels and the cache are still updated.
        BigDecimal totalAmt = inTotal.add(outTotal);
        if (totalAmt.compareTo(BigDecimal.ZERO) != 0) {// 避免除数为0问题
            // Both shares are kept to four decimal places. For example, in 30 and out 70 give
            // 0.3000 and 0.7000.
            BigDecimal inPercent = inTotal.divide(totalAmt, 4, RoundingMode.HALF_UP);
            BigDecimal outPercent = outTotal.divide(totalAmt, 4, RoundingMode.HALF_UP);
            BigDecimal minPercent = new BigDecimal("0.02");
            // A positive side whose share rounds below 2% is lifted to 2% so it stays visible, and
            // the other side gets 98%. For example, in 1 and out 99 gives 0.0100, which becomes
            // 0.02/0.98. A side with a zero amount keeps its 0 share.
            if (inTotal.compareTo(BigDecimal.ZERO) > 0 && inPercent.compareTo(BigDecimal.ZERO) >= 0 && inPercent.compareTo(minPercent) < 0) {
                inPercent = minPercent;
                outPercent = new BigDecimal("0.98");
            }
            if (outTotal.compareTo(BigDecimal.ZERO) > 0 && outPercent.compareTo(BigDecimal.ZERO) >= 0 && outPercent.compareTo(minPercent) < 0) {
                outPercent = minPercent;
                inPercent = new BigDecimal("0.98");
            }

            // The share times 100 keeps scale 4, so 0.3000 becomes the width string "30.0000%"
            // under the "w" metadata key, keyed by the "zh_CN" locale.
            Map<String, String> inMap = Collections.singletonMap("zh_CN", (inPercent.multiply(new BigDecimal(100))) + "%");
            HashMap<String, Object> metaDataMap = new HashMap<>();
            metaDataMap.put("w", inMap);

            // The divider between the two parts is shown only when both sides have a non-zero
            // share.
            if (BigDecimal.ZERO.compareTo(inPercent) == 0 || BigDecimal.ZERO.compareTo(outPercent) == 0){
                view.setVisible(Boolean.FALSE,"flex_divide");
            }
            else
                view.setVisible(Boolean.TRUE,"flex_divide");

            view.updateControlMetadata("incomepartflex", metaDataMap);

            Map<String, String> outMap = Collections.singletonMap("zh_CN", (outPercent.multiply(new BigDecimal(100))) + "%");
            view.updateControlMetadata("expensepartflex", Collections.singletonMap("w", outMap));

            view.setVisible(Boolean.TRUE, "incexpbarfp");
        }

        // Only month totals are cached, because dataMap presents the cached values as this month's
        // income and expense.
        if ("month".equals(timeRange)) {
            getPageCache().put("inTotalAmountText", amountHandler.formatAmount(inTotal));
            getPageCache().put("outTotalAmountText", amountHandler.formatAmount(outTotal));
        }
    }

    /**
     * Any value other than "month" or "year" leaves both buttons' styles unchanged.
     */
    private void refreshTraceInfoAndBtnStyle(String timeRange) {
        if ("month".equals(timeRange)) {
            refreshClickedBtn("curmonthbtn");
            refreshNotClickedBtn("curyearbtn");
        }

        if ("year".equals(timeRange)) {
            refreshClickedBtn("curyearbtn");
            refreshNotClickedBtn("curmonthbtn");
        }
    }

    /**
     * Selected style: blue background, white text and all four borders set to 0px.
     */
    private void refreshClickedBtn(String key) {
        HashMap<Object, Object> clickedBorderStyle = new HashMap<>();
        clickedBorderStyle.put("t", "0px");
        clickedBorderStyle.put("r", "0px");
        clickedBorderStyle.put("b", "0px");
        clickedBorderStyle.put("l", "0px");

        HashMap<String, Object> cssOfClickedBtn = new HashMap<>();
        cssOfClickedBtn.put("bc", "#3F82FF");
        cssOfClickedBtn.put("fc", "#ffffff");
        cssOfClickedBtn.put("s", Collections.singletonMap("b", clickedBorderStyle));
        this.getView().updateControlMetadata(key, cssOfClickedBtn);
    }

    /**
     * Unselected style: white background, grey text and a thin grey border on all four sides. It
     * uses the same metadata keys as the selected style, so the two overwrite each other.
     */
    private void refreshNotClickedBtn(String key) {
        HashMap<Object, Object> notClickedBorderStyle = new HashMap<>();
        notClickedBorderStyle.put("t", "0.5px_solid_#CCCCCC");
        notClickedBorderStyle.put("r", "0.5px_solid_#CCCCCC");
        notClickedBorderStyle.put("b", "0.5px_solid_#CCCCCC");
        notClickedBorderStyle.put("l", "0.5px_solid_#CCCCCC");

        HashMap<String, Object> cssOfNoClickedBtn = new HashMap<>();
        cssOfNoClickedBtn.put("bc", "#ffffff");
        cssOfNoClickedBtn.put("fc", "#666666");
        cssOfNoClickedBtn.put("s", Collections.singletonMap("b", notClickedBorderStyle));
        this.getView().updateControlMetadata(key, cssOfNoClickedBtn);
    }

    /**
     * Returns a range whose end is the first day of the next period. For example, a March date
     * gives begin = 1 March and end = 1 April. Every value other than "month", "year" included,
     * falls to the yearly range.
     */
    private Date[] getTraceDate() {

        String queryCycle = (String) getModel().getValue("incexpradiovalue");

        Date beginDate, endDate;
        switch (queryCycle) {
            case "month":
                // 当月1号
                beginDate = DateUtils.getFirstDayOfCurMonth();
                // 下月1号
                endDate = DateUtils.getFirstDayOfMonth(DateUtils.getNextMonth(beginDate, 1));
                break;
            case "year":
            default:
                beginDate = DateUtils.getFirstDayOfCurYear();
                endDate = DateUtils.getFirstYearDate(DateUtils.getNextYear(beginDate, 1));
                break;
        }

        return new Date[]{beginDate, endDate};
    }

    /**
     * Builds display strings in "yyyy.MM.dd" format with the period's last day as the end. This
     * differs from getTraceDate, whose end is the first day of the next period.
     */
    private String[] getTrafficDateRange() {
        String queryCycle = (String) getModel().getValue("incexpradiovalue");

        String beginDate, endDate;
        switch (queryCycle) {
            case "month":
                beginDate = DateUtils.formatString(DateUtils.getFirstDayOfCurMonth(), "yyyy.MM.dd");
                endDate = DateUtils.formatString(DateUtils.getLastDayOfCurMonth(), "yyyy.MM.dd");
                break;
            case "year":
            default:
                beginDate = DateUtils.formatString(DateUtils.getFirstDayOfCurYear(), "yyyy.MM.dd");
                endDate = DateUtils.formatString(DateUtils.getLastDayOfCurYear(), "yyyy.MM.dd");
                break;
        }

        return new String[]{beginDate, endDate};
    }

    /**
     * The empty initial value is always replaced, because the default branch covers every
     * non-month value. A null period still throws in the switch.
     */
    protected String getDateRangeStr() {
        String dateRangeJson = "";

        String queryCycle = (String) getModel().getValue("incexpradiovalue");
        switch (queryCycle) {
            case "month":
                dateRangeJson = SerializationUtils.toJsonString(DateRangeEnum.CURRENT_MONTH.toDateRange());
                break;
            case "year":
            default:
                dateRangeJson = SerializationUtils.toJsonString(DateRangeEnum.CURRENT_YEAR.toDateRange());
                break;
        }
        return dateRangeJson;
    }
}
