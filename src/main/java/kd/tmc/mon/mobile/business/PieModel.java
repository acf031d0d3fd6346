/*
 * Holds one pie chart slice: a legend name, the value that sets its share of the pie, and the
 * amount and currency sign shown beside it. Only value and amount can change after construction.
 */
package kd.tmc.mon.mobile.business;

import java.math.BigDecimal;

/**
 * 饼图项：图例名称、占比用的值（本位币）、显示金额及其币别符号
 */
public class PieModel {

    private String legendName;
    private BigDecimal value;
    private BigDecimal amount;
    private String currencySign;

    /**
     * With this constructor the shown amount starts equal to the share value. setValue and
     * setAmount can later make them differ, for example a converted value for the share and an
     * original amount for display.
     */
    public PieModel(String legendName, BigDecimal value, String currencySign) {
        this(legendName, value, value, currencySign);
    }

    public PieModel(String legendName, BigDecimal value, BigDecimal amount, String currencySign) {
        this.legendName = legendName;
        this.value = value;
        this.amount = amount;
        this.currencySign = currencySign;
    }

    public String getLegendName() {
        return legendName;
    }

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public String getCurrencySign() {
        return currencySign;
    }
}
