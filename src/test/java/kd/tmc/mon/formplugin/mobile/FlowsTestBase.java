package kd.tmc.mon.formplugin.mobile;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.StringJoiner;

import org.junit.Before;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.tmc.mon.PageTestBase;

/**
 * Fund-flow pages on flows.json: orgs 101 evaluation, 102 rank, 103 banks, 104 traffic, 105 structure, 106 a rate missing, 109 empty.
 */
public abstract class FlowsTestBase extends PageTestBase {

    /**
     * Fixed when the class loads, so a test that runs past midnight checks against the earlier
     * day. MONTH is the 1st of that month, e.g. the 17th gives the 1st.
     */
    protected static final LocalDate TODAY = LocalDate.now();
    protected static final LocalDate MONTH = TODAY.withDayOfMonth(1);

    /**
     * Reloads the file before each test, so one test's changes never reach the next.
     */
    @Before
    public void loadFlows() {
        load(data("flows.json"));
    }

    /** A date range as the date range page returns it (keys as DateRange writes them). */
    protected static String range(String type, String desc, LocalDate start, LocalDate end) {
        // An ordered JSONObject keeps the keys in the order put. That order matches DateRange, so
        // the string equals what the pages pass on.
        JSONObject range = new JSONObject(true);
        // Midnight of the end day in the default zone, not the end of that day.
        range.put("endDate", Date.from(end.atStartOfDay(ZoneId.systemDefault()).toInstant()));
        range.put("spanDesc", desc);
        range.put("spanType", type);
        range.put("startDate", Date.from(start.atStartOfDay(ZoneId.systemDefault()).toInstant()));
        return range.toJSONString();
    }

    /** The texts of these labels of the page in front, blank-separated. */
    protected String texts(String... keys) {
        StringJoiner texts = new StringJoiner(" ");
        for (String key : keys) {
            // A key that is missing or not a Label fails with NullPointerException or
            // ClassCastException.
            texts.add(((Label) runner.current().getControl(key)).getText());
        }
        return texts.toString();
    }

    /** The printed lines that start with this text, one a line. */
    protected static String lines(String out, String start) {
        StringJoiner lines = new StringJoiner("\n");
        for (String line : out.split("\n")) {
            // Lines are trimmed before the match and before joining, so print indentation never
            // matters.
            if (line.trim().startsWith(start)) {
                lines.add(line.trim());
            }
        }
        return lines.toString();
    }

    protected FormShowParameter lastShown() {
        List<FormShowParameter> shown = ((AbstractFormView) runner.current()).getShownForms();
        // Throws if the page in front has shown no form.
        return shown.get(shown.size() - 1);
    }
}
