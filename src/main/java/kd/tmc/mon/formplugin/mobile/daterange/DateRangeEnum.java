/*
 * Defines the date span choices, each with a short code that becomes the range's span type and a
 * localized caption. toDateRange works out concrete start and end dates from the current date
 * through DateUtils and packs them with the code and caption into a DateRange.
 */
package kd.tmc.mon.formplugin.mobile.daterange;

import java.time.LocalDate;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.mon.mobile.utils.DateUtils;

/**
 * 日期跨度类型
 */
public enum DateRangeEnum {

    TODAY("today"),

    CURRENT_WEEK("curweek"),

    CURRENT_MONTH("curmonth"),

    PREVIOUS_MONTH("premonth"),

    CURRENT_YEAR("curyear"),

    CUSTOM("custom");

    private final String number;

    DateRangeEnum(String number) {
        this.number = number;
    }

    /**
     * This code is what DateRange carries as its span type.
     */
    public String getNumber() {
        return number;
    }

    public String getCaption() {
        switch (this) {
            case TODAY:
                return ResManager.loadKDString("今天", "DateRangeEnum_0", "tmc-mon-mobile");
            case CURRENT_WEEK:
                return ResManager.loadKDString("本周", "DateRangeEnum_1", "tmc-mon-mobile");
            case CURRENT_MONTH:
                return ResManager.loadKDString("本月", "DateRangeEnum_2", "tmc-mon-mobile");
            case PREVIOUS_MONTH:
                return ResManager.loadKDString("上月", "DateRangeEnum_3", "tmc-mon-mobile");
            case CURRENT_YEAR:
                return ResManager.loadKDString("本年", "DateRangeEnum_4", "tmc-mon-mobile");
            default:
                return ResManager.loadKDString("自定义", "DateRangeEnum_5", "tmc-mon-mobile");
        }
    }

    /**
     * 以今天计算的整段跨度：周一至周日、月初至月末、年初至年末；今天和自定义为今天一天
     */
    public DateRange toDateRange() {
        Date today = DateUtils.getCurrentDate();
        Date start = today;
        Date end = today;
        switch (this) {
            case CURRENT_WEEK:
                // getDayOfWeek counts Monday as 1 and Sunday as 7, so the offset is days since
                // Monday; Thursday gives 4 − 1 = 3, and the end is six days after the start.
                start = DateUtils.getLastDay(today, LocalDate.now().getDayOfWeek().getValue() - 1);
                end = DateUtils.getNextDay(start, 6);
                break;
            case CURRENT_MONTH:
                start = DateUtils.getFirstDayOfCurMonth();
                end = DateUtils.getLastDayOfCurMonth();
                break;
            case PREVIOUS_MONTH:
                // start still equals today here, so the previous month is counted from today.
                Date previousMonth = DateUtils.getNextMonth(start, -1);
                start = DateUtils.getFirstDayOfMonth(previousMonth);
                end = DateUtils.getLastDayOfMonth(previousMonth);
                break;
            case CURRENT_YEAR:
                start = DateUtils.getFirstDayOfCurYear();
                end = DateUtils.getLastDayOfCurYear();
                break;
            default:
                // TODAY and CUSTOM keep today as both start and end.
                break;
        }
        return new DateRange(number, getCaption(), start, end);
    }
}
