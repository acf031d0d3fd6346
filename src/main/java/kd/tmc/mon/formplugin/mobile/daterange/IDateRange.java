/*
 * Read-only view of a date span, implemented by DateRange and handed to dateRangeChange.
 */
package kd.tmc.mon.formplugin.mobile.daterange;

import java.util.Date;

/**
 * 日期跨度：跨度类型、跨度描述、开始日期和结束日期（均含当天）
 */
public interface IDateRange {

    String getSpanType();

    String getSpanDesc();

    Date getStartDate();

    Date getEndDate();
}
