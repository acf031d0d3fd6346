/*
 * Mutable holder of a span type, a display description and start and end dates, implementing
 * IDateRange. Pages exchange it as JSON through SerializationUtils, and DateRangeEnum builds it
 * with the four-argument constructor.
 */
package kd.tmc.mon.formplugin.mobile.daterange;

import java.io.Serializable;
import java.util.Date;

/**
 * 日期跨度，页面之间以 JSON 传递
 */
public class DateRange implements IDateRange, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * When built by DateRangeEnum this holds its code, such as "curmonth".
     */
    private String spanType;

    /**
     * Text shown on the date span label.
     */
    private String spanDesc;

    private Date startDate;

    private Date endDate;

    public DateRange() {
    }

    public DateRange(String spanType, String spanDesc, Date startDate, Date endDate) {
        this.spanType = spanType;
        this.spanDesc = spanDesc;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    @Override
    public String getSpanType() {
        return spanType;
    }

    public void setSpanType(String spanType) {
        this.spanType = spanType;
    }

    @Override
    public String getSpanDesc() {
        return spanDesc;
    }

    public void setSpanDesc(String spanDesc) {
        this.spanDesc = spanDesc;
    }

    @Override
    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    @Override
    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
