/*
 * Date type options for the span selection page; the only constant carries the pattern
 * "yyyy-MM-dd" as its number.
 */
package kd.tmc.mon.formplugin.mobile.daterange;

/**
 * 日期跨度选择页的日期类型
 */
public enum DateTypeEnum {

    /** 按天选择 */
    YYYY_MM_DD("yyyy-MM-dd");

    private final String number;

    DateTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
