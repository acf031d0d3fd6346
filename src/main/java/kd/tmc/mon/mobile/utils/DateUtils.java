package kd.tmc.mon.mobile.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具类：返回某一天的方法都取当天零点，按天、月、年推移的方法保留时刻
 */
public class DateUtils {

    /**
     * A new SimpleDateFormat on every call, because one shared instance is not thread-safe.
     */
    public static String formatString(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * A parse failure is rethrown unchecked, so callers need no catch. Text after a matching
     * prefix is ignored, as DateFormat.parse does.
     */
    public static Date stringToDate(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** 今天零点 */
    public static Date getCurrentDate() {
        return dayStart(new Date()).getTime();
    }

    /** 往后推 days 天 */
    public static Date getNextDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    /** 往前推 days 天 */
    public static Date getLastDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, -days);
    }

    /**
     * Calendar.add clamps the day at month end: Jan 31 plus one month gives Feb 28, or Feb 29 in a
     * leap year.
     */
    public static Date getNextMonth(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    /**
     * Feb 29 plus one year gives Feb 28.
     */
    public static Date getNextYear(Date date, int years) {
        return add(date, Calendar.YEAR, years);
    }

    public static Date getFirstDayOfMonth(Date date) {
        Calendar calendar = dayStart(date);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    /**
     * Midnight of the last day, e.g. Apr 30. A range ending here leaves out the later hours of
     * that day.
     */
    public static Date getLastDayOfMonth(Date date) {
        Calendar calendar = dayStart(date);
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        return calendar.getTime();
    }

    public static Date getFirstYearDate(Date date) {
        Calendar calendar = dayStart(date);
        calendar.set(Calendar.DAY_OF_YEAR, 1);
        return calendar.getTime();
    }

    public static Date getFirstDayOfCurMonth() {
        return getFirstDayOfMonth(new Date());
    }

    public static Date getLastDayOfCurMonth() {
        return getLastDayOfMonth(new Date());
    }

    public static Date getFirstDayOfCurYear() {
        return getFirstYearDate(new Date());
    }

    /**
     * Midnight of day 365, or day 366 in a leap year.
     */
    public static Date getLastDayOfCurYear() {
        Calendar calendar = dayStart(new Date());
        calendar.set(Calendar.DAY_OF_YEAR, calendar.getActualMaximum(Calendar.DAY_OF_YEAR));
        return calendar.getTime();
    }

    /**
     * Keeps the time of day; a negative amount moves back. Uses the JVM's default time zone.
     */
    private static Date add(Date date, int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }

    /**
     * Clears the time in the default time zone, so the result is local midnight.
     */
    private static Calendar dayStart(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
}
