package kd.tmc.mon.mobile.business;

import static org.junit.Assert.assertEquals;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.mon.PageTestBase;

public class FundFlowHelperTest extends PageTestBase {

    /**
     * Midnight of the day in the JVM's default zone, so each bound is a whole day.
     */
    private static Date date(LocalDate day) {
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /** The month's in/out counts and converted sums of org 100 with this data-source parameter. */
    private static String month(String dataSource) {
        JSONObject data = data("flows.json");
        data.getJSONObject("params").put("datasource", dataSource);
        load(data);
        // The range starts on the 1st of this month and ends on the 1st of the next month, which
        // is excluded.
        LocalDate month = LocalDate.now().withDayOfMonth(1);
        Map<String, Object> sums = new TreeMap<>();
        FundFlowHelper.sumTraceMoney(Collections.singleton(100L), date(month), date(month.plusMonths(1)))
                .forEach((key, value) -> sums.put(key, value.stripTrailingZeros().toPlainString()));
        return sums.toString();
    }

    /**
     * Bank details (debit and credit read crosswise) for connected accounts, journals for the others, or all of one kind;
     * the begin day counted, the end day not, a dollar amount at the rate.
     */
    @Test
    public void sumsByDataSource() {
        // The bank and journal sums differ, so each data source yields a different result.
        assertEquals("{inTotal=300, incount=1, outTotal=120, outcount=2}", month("C"));
        assertEquals("{inTotal=300, incount=1, outTotal=140, outcount=2}", month("A"));
        assertEquals("{inTotal=100, incount=1, outTotal=50, outcount=1}", month("B"));
    }
}
