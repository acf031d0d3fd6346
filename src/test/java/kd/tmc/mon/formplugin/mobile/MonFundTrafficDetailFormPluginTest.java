package kd.tmc.mon.formplugin.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.format.DateTimeFormatter;

import org.junit.Test;

public class MonFundTrafficDetailFormPluginTest extends FlowsTestBase {

    private String open(String condition) {
        // The condition is spliced into the JSON after dateRange, so it must be empty or start
        // with a comma.
        return open("mon_fundtraffic_d", "orgview", "8", "orgIds", "104", "accountBankIds", "1041,1042", "screen_condition_parameter",
                "{\"dateRange\":" + range("custom", "自定义", MONTH.minusMonths(1), TODAY) + condition + "}");
    }

    /** Bank details of the connected account, journals of the other, newest first, signed; a row opens its journal. */
    @Test
    public void details() {
        String out = open("");
        DateTimeFormatter day = DateTimeFormatter.ofPattern("yyyy.MM.dd");
        // Two bank details of account 1041 and one journal of 1042.
        assertTrue(out, out.contains("label counttext = 3\n"));
        // Bank details print a time; journals print the date only and a null logo.
        assertTrue(out, out.contains("entry entryentity[0] {id=6401, entityname=bei_transdetail, date=" + TODAY.format(day)
                + " 10:00:00, name=发起方：甲户, bankaccountnumber=N41, amount=+¥80,000.00, oppunit=对手方：甲司, oppacctnumber=111, "
                + "description=货款, logo=http"));
        assertTrue(out, out.contains("entry entryentity[1] {id=5401, entityname=cas_bankjournal, date=" + TODAY.format(day)
                + ", name=发起方：乙户, bankaccountnumber=N42, amount=+¥30,000.00, oppunit=对手方：丙司, oppacctnumber=333, "
                + "description=货款, logo=null}\n"));
        // Outflows print with a minus sign.
        assertTrue(out, out.contains("entry entryentity[2] {id=6402, entityname=bei_transdetail, date="
                + MONTH.minusMonths(1).format(day) + " 09:00:00, name=发起方：甲户, bankaccountnumber=N41, amount=-¥20,000.00"));
        out = exec("row entryentity 1");
        assertTrue(out, out.contains("shown mon_fundtraffic_journal_m (Floating) 交易详情 {orgview=8, orgIds=104, tradeDetailId=5401, "
                + "entityName=cas_bankjournal}"));
    }

    /** The condition: opposite name or account number, description, amounts from the minimum to a maximum not below it. */
    @Test
    public void condition() {
        // oppUnit also matches the opposite account number: "6222" finds only 6402.
        assertTrue(open(",\"oppUnit\":\"6222\"").contains("label counttext = 1\n  hidden defaultpicturefp\n  entry entryentity[0] {id=6402,"));
        String out = open(",\"description\":\"货款\"");
        assertTrue(out, out.contains("counttext = 2\n") && out.contains("[0] {id=6401,") && out.contains("[1] {id=5401,"));
        // Both amount bounds are inclusive: 30000 to 30000 keeps 5401.
        out = open(",\"amountStart\":30000,\"amountEnd\":30000");
        assertTrue(out, out.contains("counttext = 1\n") && out.contains("[0] {id=5401,"));
        // A maximum below the minimum is ignored: 80000 and 30000 pass, 20000 does not.
        out = open(",\"amountStart\":30000,\"amountEnd\":100");
        assertTrue(out, out.contains("counttext = 2\n") && out.contains("[0] {id=6401,") && out.contains("[1] {id=5401,"));
        // With no match, only the hidden list line prints.
        assertEquals("hidden entryentity", lines(open(",\"oppUnit\":\"丁\""), "hidden"));
    }
}
