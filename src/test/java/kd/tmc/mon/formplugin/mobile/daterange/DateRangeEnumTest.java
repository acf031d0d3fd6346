/*
 * Tests the date-range enum, and the fund-rank and fund-traffic pages that use it. Each computed
 * range must start and end at midnight: a day, a Monday-to-Sunday week, a calendar month, the
 * previous month and a calendar year around today. The page tests go through the date selector and
 * through month rows, reading entry rows from the model and parameters from the forms shown last.
 */
package kd.tmc.mon.formplugin.mobile.daterange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.tmc.mon.PageTestBase;
import kd.tmc.mon.formplugin.mobile.bo.ScreenConditionInfo;

public class DateRangeEnumTest extends PageTestBase {

    /**
     * One pattern is used both to print dates and to parse the fixed week below.
     */
    private static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private static String text(Date date) {
        return FORMAT.format(date);
    }

    private static String text(LocalDate date) {
        // A LocalDate is printed with a midnight time, so a range end must also fall at 00:00:00
        // to match.
        return date + " 00:00:00";
    }

    private static void assertRange(LocalDate start, LocalDate end, IDateRange range) {
        // Both ends are compared as one string, so a failure shows the whole range at once.
        assertEquals(text(start) + " ~ " + text(end), text(range.getStartDate()) + " ~ " + text(range.getEndDate()));
    }

    /**
     * Reads one field from every row of an entry of the current form's model, in row order.
     */
    private List<String> rows(String entry, String field) {
        return runner.current().getModel().getEntryEntity(entry).stream()
                .map(o -> o.getString(field)).collect(Collectors.toList());
    }

    /**
     * The form shown most recently by the current view; an empty list throws
     * IndexOutOfBoundsException.
     */
    private FormShowParameter lastShown() {
        List<FormShowParameter> shown = ((AbstractFormView) runner.current()).getShownForms();
        return shown.get(shown.size() - 1);
    }

    /** Whole week (Monday to Sunday), month, previous month and year around today, from midnight. */
    @Test
    public void rangesFromToday() {
        LocalDate today = LocalDate.now();
        // with(MONDAY) stays inside the ISO week, so Sunday 2025-01-05 maps back to Monday
        // 2024-12-30.
        LocalDate monday = today.with(DayOfWeek.MONDAY);
        assertRange(today, today, DateRangeEnum.TODAY.toDateRange());
        assertRange(monday, monday.plusDays(6), DateRangeEnum.CURRENT_WEEK.toDateRange());
        // lengthOfMonth gives the true last day, such as the 29th in February of a leap year.
        assertRange(today.withDayOfMonth(1), today.withDayOfMonth(today.lengthOfMonth()), DateRangeEnum.CURRENT_MONTH.toDateRange());
        LocalDate previous = today.minusMonths(1);
        // The month is subtracted before taking day 1, so in January this gives the whole of the
        // previous December.
        assertRange(previous.withDayOfMonth(1), previous.withDayOfMonth(previous.lengthOfMonth()), DateRangeEnum.PREVIOUS_MONTH.toDateRange());
        assertRange(today.withDayOfYear(1), today.withDayOfYear(today.lengthOfYear()), DateRangeEnum.CURRENT_YEAR.toDateRange());
    }

    /** Fund rank: this month by default, without last month or next month; the previous month returned by the date selector. */
    @Test
    public void monthThenPreviousMonthOnFundRank() {
        load(data("orgs.json"));
        open("mon_fundrank_m");
        // The default this-month range shows rows 1 and 3 only.
        assertEquals(Arrays.asList("1", "3"), rows("fundrankentry", "iddata"));

        exec("click date_range_panel");
        FormShowParameter select = lastShown();
        assertEquals("mon_m_daterange_select", select.getFormId());
        LocalDate today = LocalDate.now();
        // The selector receives the page's current range as JSON, deserialized here into
        // DateRange.
        assertRange(today.withDayOfMonth(1), today.withDayOfMonth(today.lengthOfMonth()),
                SerializationUtils.fromJsonString((String) select.getCustomParam("dateRange"), DateRange.class));

        exec("open");
        String page = exec("close " + SerializationUtils.toJsonString(DateRangeEnum.PREVIOUS_MONTH.toDateRange()));
        assertTrue(page, page.contains("label date_span_panel_label = 上月\n"));
        // Closing the selector with the previous-month range relabels the page and reloads it to
        // row 5.
        assertEquals(Arrays.asList("5"), rows("fundrankentry", "iddata"));
    }

    /** Fund traffic over a week across December and January: a month row opens the details of its part of the week only. */
    @Test
    public void weekAcrossTwoMonthsOnFundTraffic() throws ParseException {
        load(data("orgs.json"));
        // The week runs from Monday 2024-12-30 to Sunday 2025-01-05 and so spans two months and
        // two years.
        DateRange week = new DateRange("curweek", "本周", FORMAT.parse("2024-12-30 00:00:00"), FORMAT.parse("2025-01-05 00:00:00"));
        open("mon_fundtraffic_m", "dateRange", SerializationUtils.toJsonString(week));
        // Month rows are listed newest first.
        assertEquals(Arrays.asList("2025.01", "2024.12"), rows("entryentity", "datetext"));

        // Each month row is limited to its own part of the week, with the one journal id expected
        // in the detail.
        String[][] expected = {{"2025-01-01", "2025-01-05", "8"}, {"2024-12-30", "2024-12-31", "7"}};
        for (int i = 0; i < 2; i++) {
            exec("row entryentity " + i);
            ScreenConditionInfo condition = SerializationUtils.fromJsonString(
                    (String) lastShown().getCustomParam(ScreenConditionInfo.SCREEN_CONDITION_PARAMETER), ScreenConditionInfo.class);
            // The condition passed to the detail covers only the row's part of the week, not the
            // whole week.
            assertRange(LocalDate.parse(expected[i][0]), LocalDate.parse(expected[i][1]), condition.getDateRange());
            exec("open");
            assertEquals(Arrays.asList(expected[i][2]), rows("entryentity", "id"));
            // Closing the detail returns to the traffic page before the next row is clicked.
            exec("close");
        }
    }
}
