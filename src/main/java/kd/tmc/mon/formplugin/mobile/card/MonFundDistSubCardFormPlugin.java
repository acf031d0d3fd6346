/*
 * Drives a mobile dashboard card that shows how balances are spread by company, bank or currency
 * as a pie chart. The chosen grouping lives in the model field "distriradiovalue": init sets it to
 * company, and each grouping button rewrites it and calls loadData. loadData restyles the buttons,
 * fetches grouped balances from AccountBalanceHelper and passes them to sortAmountThenDrawPie,
 * which keeps at most four slices plus an "other" slice and converts them to amountHandler's unit.
 * For the company grouping the top entry's name and amount go into the page cache, where dataMap
 * reads them to build the card's summary text.
 */
package kd.tmc.mon.formplugin.mobile.card;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.tmc.mon.formplugin.mobile.manager.page.PageShowHelper;
import kd.tmc.mon.mobile.business.AccountBalanceHelper;
import kd.tmc.mon.mobile.business.PieModel;
import kd.tmc.mon.mobile.business.exception.MONErrorCodeBox;
import kd.tmc.mon.mobile.business.exception.MONException;

public class MonFundDistSubCardFormPlugin extends AbstractCardFormPlugin {

    /**
     * Slice colours, picked by slice position in buildSeries; sortAmountThenDrawPie hands over at
     * most five slices (four plus "other"), so the index stays within this array.
     */
    private static final String[] pieItemColors = new String[]{"#3F82FF", "#00B9FF", "#16DB62", "#FFD000", "#FF5062"};

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        init();
        // init must run before loadData because setFundDist reads the grouping back from the
        // model; the title carries the unit alias of the converted amounts.
        loadData();
        ((Label) getControl(TITLE_LABEL)).setText(String.format(ResManager.loadKDString("资金分布（%1$s）", "MonFundDistSubCardFormPlugin_0", "tmc-mon-mobile"), amountHandler.getUnitAlias()));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The three grouping buttons, the content panel that opens the detail page, and the tips
        // icon all share the click handler below.
        this.addClickListeners(new String[]{"companybtn", "bankbtn", "currencybtn", "contentfp", "funddisttips"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        switch (control.getKey()) {
            case "companybtn":
                // Each grouping button stores its key in the model before reloading, since
                // setFundDist takes the grouping from the model rather than from an argument.
                this.getModel().setValue("distriradiovalue", "company");
                this.loadData();
                break;
            case "bankbtn":
                this.getModel().setValue("distriradiovalue", "bank");
                this.loadData();
                break;
            case "currencybtn":
                this.getModel().setValue("distriradiovalue", "currency");
                this.loadData();
                break;
            case "contentfp": {
                String showRange = (String)this.getModel().getValue("distriradiovalue");
                // Maps the grouping to the detail page's tab key; any value other than company or
                // bank falls through to the currency tab.
                String tagKey = showRange.equals("company") ? "tab_org" : (showRange.equals("bank") ? "tab_bank" : "tab_currency");
                PageShowHelper pageShowHelper = new PageShowHelper(this);
                pageShowHelper.jumpToFundDistPage(tagKey);
                break;
            }
            case "funddisttips":
                String title = ResManager.loadKDString("资金分布", "MonFundDistSubCardFormPlugin_2", "tmc-mon-mobile");
                String msg = ResManager.loadKDString("分析银行存款的分布情况", "MonFundDistSubCardFormPlugin_4", "tmc-mon-mobile");
                this.showMessage(title, msg);
                break;
            default:
                break;
        }

    }

    @Override
    protected void dataMap(HashMap<String, Object> args) {
        super.dataMap(args);
        // Both values are written by sortAmountThenDrawPie, and only for the company grouping;
        // when no amount is cached the text falls back to a formatted zero.
        String orgNameText = this.getPageCache().get("orgNameText");
        String amountText = this.getPageCache().get("amountText");
        if (StringUtils.isEmpty(amountText)) {
            amountText = amountHandler.formatAmount(BigDecimal.ZERO);
        }

        String content = String.format("%s：%s%s", orgNameText, amountText, amountHandler.getUnitAlias());
        args.put("title", CardEnum.FUND_DIST.getCaption());
        args.put("content", content);
        args.put("cellContent", content);
    }

    @Override
    protected void noDataMap(HashMap<String, Object> args) {
        super.noDataMap(args);
        args.put("title", CardEnum.FUND_DIST.getCaption());
    }

    private void init() {
        // Company is the default grouping on first load; on a shared page the content panel is
        // made unclickable so it does not open the detail page.
        this.getModel().setValue("distriradiovalue", "company");
        if (this.isSharePage()) {
            this.setClickable(false, "contentfp");
        }

    }

    private void loadData() {
        // loadDataFp runs before setFundDist, so a no-exchange or no-data panel that setFundDist
        // loads replaces it.
        this.loadDataFp();
        this.setFundDist();
    }

    private void setFundDist() {
        String showRange = (String)this.getModel().getValue("distriradiovalue");
        // Button styles are refreshed before the fetch, so the selected button is highlighted even
        // when the fetch fails.
        this.refreshFundDistAndBtnStyle(showRange);
        Set<Long> orgIds = this.getOrgIds();

        List<PieModel> pieModelLst;
        try {
            pieModelLst = AccountBalanceHelper.groupAccountBalances(orgIds, showRange);
        } catch (MONException e) {
            // The no-exchange panel is loaded for every MONException; only a missing exchange rate
            // is handled here, passing the exception's first argument, a list, to
            // showExchangeRateException, while any other code is rethrown.
            this.loadNoExchangeFp();
            if (MONErrorCodeBox.NO_EXCHANGE_RATE.match(e)) {
                this.showExchangeRateException((List)e.getArgs()[0]);
                return;
            }

            throw e;
        }

        this.sortAmountThenDrawPie(showRange, pieModelLst);
    }

    private void sortAmountThenDrawPie(String showRange, List<PieModel> pieModelLst) {
        // Zero balances are removed first, so they never become slices and never reach the
        // negative fallback below.
        List<PieModel> curList = pieModelLst.stream().filter(pieModel -> pieModel.getValue().compareTo(BigDecimal.ZERO) != 0).collect(Collectors.toList());
        // FundComparator sorts descending by value; values 5, -2, 9 become 9, 5, -2.
        List<PieModel> sortedFundList = curList.stream().sorted(new FundComparator()).collect(Collectors.toList());
        // When any positive balance exists only positives are kept, so negative balances are
        // hidden in a mixed list.
        List<PieModel> resultList = sortedFundList.stream().filter(p -> p.getValue().compareTo(BigDecimal.ZERO) > 0).collect(Collectors.toList());
        // no positive balances: show the negative ones, largest magnitude first
        if (resultList.isEmpty()) {
            Collections.reverse(sortedFundList);
            resultList = sortedFundList;
        }

        ArrayList<PieModel> tempFundPieItems = new ArrayList<>();
        // Example: seven entries valued 9, 8, 7, 6, 3, 2, 1 give four slices 9, 8, 7, 6 and
        // "other" of 3 + 2 + 1 = 6; with more than four entries skip(4) is never empty, so get()
        // on the reduce has a value.
        if (resultList.size() > 4) {
            resultList.stream().limit(4).forEach(e -> {
                // Conversion mutates the PieModel objects in place, so resultList.get(0) below
                // already holds the converted amount.
                e.setAmount(amountHandler.convertByUnit(e.getAmount()));
                e.setValue(amountHandler.convertByUnit(e.getValue()));
                tempFundPieItems.add(e);
            });
            // The tail is summed in raw values and converted once.
            BigDecimal fundOfOther = amountHandler.convertByUnit(resultList.stream().skip(4).map(PieModel::getValue).reduce(BigDecimal::add).get());
            if ("currency".equals(showRange)) {
                // Currency grouping builds "other" with the four-argument constructor and sign
                // "none"; other groupings use the card currency's sign.
                BigDecimal mainCurrencyFundOfOther = amountHandler.convertByUnit(resultList.stream().skip(4).map(PieModel::getValue).reduce(BigDecimal::add).get());
                tempFundPieItems.add(new PieModel(ResManager.loadKDString("其他", "MonFundDistSubCardFormPlugin_1", "tmc-mon-mobile"), mainCurrencyFundOfOther, fundOfOther, "none"));
            } else {
                tempFundPieItems.add(new PieModel(ResManager.loadKDString("其他", "MonFundDistSubCardFormPlugin_1", "tmc-mon-mobile"), fundOfOther, amountHandler.getCurrency().getString("sign")));
            }
        } else {
            resultList.forEach(e -> {
                e.setAmount(amountHandler.convertByUnit(e.getAmount()));
                e.setValue(amountHandler.convertByUnit(e.getValue()));
                tempFundPieItems.add(e);
            });
        }

        // Empty only when every balance was zero, since then both the positive list and the
        // reversed fallback are empty.
        if (tempFundPieItems.isEmpty()) {
            this.loadNoDataFp();
        } else {
            this.drawPieChart(tempFundPieItems);
            if ("company".equals(showRange)) {
                // Index 0 is the largest positive entry, or in the fallback the most negative; its
                // amount is already converted, hence formatAmountWithoutUnitConvert.
                PieModel pieModel = resultList.get(0);
                this.getPageCache().put("amountText", amountHandler.formatAmountWithoutUnitConvert("", amountHandler.getAmtPrecision(), pieModel.getAmount()));
                this.getPageCache().put("orgNameText", pieModel.getLegendName());
            }

        }
    }

    private void drawPieChart(List<PieModel> fundPieItems) {
        PieChart pieChart = this.getControl("funddistripiechart");
        // Clears slices from the previous grouping before the new series is added.
        pieChart.clearData();
        pieChart.setShowTooltip(false);
        pieChart.setShowLegend(true);
        Map<String, Object> legendTextStyle = new HashMap<>(2);
        legendTextStyle.put("fontSize", 12);
        legendTextStyle.put("color", "#666");
        pieChart.setLegendPropValue("orient", "vertical");
        pieChart.setLegendPropValue("x", "right");
        pieChart.setLegendPropValue("y", "center");
        pieChart.setLegendPropValue("align", "left");
        // The legend starts at 58% from the left, to the right of the pie whose centre buildSeries
        // puts at 28%.
        pieChart.setLegendPropValue("left", "58%");
        pieChart.setLegendPropValue("itemHeight", 10);
        pieChart.setLegendPropValue("icon", "circle");
        pieChart.setLegendPropValue("itemWidth", 16);
        pieChart.setLegendPropValue("itemGap", 12);
        pieChart.setLegendPropValue("textStyle", legendTextStyle);
        pieChart.setLegendPropValue("selectedMode", false);
        this.buildSeries(pieChart, fundPieItems);
        IFormView view = this.getView();
        // The chart is shown and the default picture hidden, then mainfp is refreshed so the
        // client picks up both changes.
        view.setVisible(true, new String[]{"funddistripiechart"});
        view.setVisible(false, new String[]{"defaultpicfp"});
        view.updateView("mainfp");
    }

    private void buildSeries(PieChart pieChart, List<PieModel> fundPieItems) {
        PieSeries series = pieChart.createPieSeries(ResManager.loadKDString("资金分布", "MonFundDistSubCardFormPlugin_2", "tmc-mon-mobile"));
        BigDecimal total = BigDecimal.ZERO;
        ArrayList<Object> data = new ArrayList<>();

        // The loop index picks the slice colour, so the item order here is the order of colours
        // and legend entries.
        for(int i = 0; i < fundPieItems.size(); ++i) {
            Map<String, Object> item = new HashMap<>(2);
            PieModel pieModel = fundPieItems.get(i);
            item.put("name", pieModel.getLegendName());
            item.put("value", pieModel.getValue());
            item.put("amount", pieModel.getAmount());
            item.put("sign", pieModel.getCurrencySign());
            Map<String, Object> style = Collections.singletonMap("normal", Collections.singletonMap("color", pieItemColors[i]));
            item.put("itemStyle", style);
            data.add(item);
            // The total includes the "other" slice and is the denominator of the centre
            // percentage.
            total = total.add(pieModel.getValue());
        }

        series.setPropValue("data", data);
        if (!fundPieItems.isEmpty()) {
            Map<String, Object> labelMap = new HashMap<>(2);
            labelMap.put("show", Boolean.TRUE);
            Map<String, Object> normalMap = new HashMap<>(2);
            String percentStr = ResManager.loadKDString("占比", "MonFundDistSubCardFormPlugin_3", "tmc-mon-mobile");
            int amtPrecision = amountHandler.getAmtPrecision();
            PieModel maxValueModel = fundPieItems.get(0);
            // The centre label describes the first, largest item. Example: slices 6, 3 and 1 give
            // total 10 and percent 6 × 100 / 10 = 60.00, rounded half up to two places.
            BigDecimal amount = maxValueModel.getAmount().setScale(amtPrecision, RoundingMode.HALF_DOWN);
            BigDecimal percent = BigDecimal.ZERO;
            // A zero total would make the division fail, so the percentage then stays zero.
            if (total.compareTo(BigDecimal.ZERO) != 0) {
                percent = maxValueModel.getValue().multiply(new BigDecimal(100)).divide(total, 2, RoundingMode.HALF_UP);
            }

            // The formatter is a script expression joining two rich-text lines: style a shows sign
            // and amount, style b the percentage label; %% yields a literal percent sign.
            normalMap.put("formatter", String.format("[`{a|%s%s}`,'{b|%s:%s%%}'].join('\\n')", maxValueModel.getCurrencySign(), amount, percentStr, percent));
            normalMap.put("position", "center");
            Map<String, Object> aMap = new HashMap<>(3);
            aMap.put("fontSize", "12");
            aMap.put("lineHeight", "24");
            aMap.put("color", "#212121");
            Map<String, Object> bMap = new HashMap<>(2);
            bMap.put("fontSize", "12");
            bMap.put("color", "#212121");
            Map<String, Object> richMap = new HashMap<>(2);
            richMap.put("a", aMap);
            richMap.put("b", bMap);
            normalMap.put("rich", richMap);
            labelMap.put("normal", normalMap);
            series.setPropValue("label", labelMap);
        }

        // A minimum slice angle of 3 keeps small balances visible next to large ones; silent
        // disables slice interaction.
        series.setPropValue("minAngle", 3);
        series.setPropValue("avoidLabelOverlap", false);
        series.setPropValue("silent", Boolean.TRUE);
        List<Object> labelFuncPath = new ArrayList<>();
        labelFuncPath.add("label");
        labelFuncPath.add("normal");
        labelFuncPath.add("formatter");
        // Registers the path to the formatter set above through addFuncPath, so the chart receives
        // it as a function expression rather than plain text.
        series.addFuncPath(labelFuncPath);
        // Inner radius 60% and outer 80% draw a ring, leaving room for the centre label.
        series.setRadius("60%", "80%");
        Object[] position = new Object[]{"28%", "50%"};
        series.setPropValue("center", position);
    }

    private void refreshFundDistAndBtnStyle(String showRange) {
        // Three separate checks; an unknown grouping value leaves every button style unchanged.
        if ("company".equals(showRange)) {
            this.refreshClickedBtn("companybtn");
            this.refreshNotClickedBtn("bankbtn");
            this.refreshNotClickedBtn("currencybtn");
        }

        if ("bank".equals(showRange)) {
            this.refreshClickedBtn("bankbtn");
            this.refreshNotClickedBtn("companybtn");
            this.refreshNotClickedBtn("currencybtn");
        }

        if ("currency".equals(showRange)) {
            this.refreshClickedBtn("currencybtn");
            this.refreshNotClickedBtn("companybtn");
            this.refreshNotClickedBtn("bankbtn");
        }

    }

    private void refreshClickedBtn(String key) {
        // Selected style: blue background, white text and zero-width borders on all four sides,
        // sent through updateControlMetadata.
        HashMap<Object, Object> clickedBorderStyle = new HashMap<>(4);
        clickedBorderStyle.put("t", "0px");
        clickedBorderStyle.put("r", "0px");
        clickedBorderStyle.put("b", "0px");
        clickedBorderStyle.put("l", "0px");
        HashMap<String, Object> cssOfClickedBtn = new HashMap<>(3);
        cssOfClickedBtn.put("bc", "#3F82FF");
        cssOfClickedBtn.put("fc", "#ffffff");
        cssOfClickedBtn.put("s", Collections.singletonMap("b", clickedBorderStyle));
        this.getView().updateControlMetadata(key, cssOfClickedBtn);
    }

    private void refreshNotClickedBtn(String key) {
        // Unselected style: white background, grey text and a thin grey border on all four sides.
        HashMap<Object, Object> notClickedBorderStyle = new HashMap<>(4);
        notClickedBorderStyle.put("t", "0.5px_solid_#CCCCCC");
        notClickedBorderStyle.put("r", "0.5px_solid_#CCCCCC");
        notClickedBorderStyle.put("b", "0.5px_solid_#CCCCCC");
        notClickedBorderStyle.put("l", "0.5px_solid_#CCCCCC");
        HashMap<String, Object> cssOfNoClickedBtn = new HashMap<>(3);
        cssOfNoClickedBtn.put("bc", "#ffffff");
        cssOfNoClickedBtn.put("fc", "#666666");
        cssOfNoClickedBtn.put("s", Collections.singletonMap("b", notClickedBorderStyle));
        this.getView().updateControlMetadata(key, cssOfNoClickedBtn);
    }

    /**
     * Orders PieModels by value, largest first, so the top four slices are the biggest balances.
     */
    private static class FundComparator implements Comparator<PieModel> {
        @Override
        public int compare(PieModel p1, PieModel p2) {
            return p2.getValue().compareTo(p1.getValue());
        }
    }
}
