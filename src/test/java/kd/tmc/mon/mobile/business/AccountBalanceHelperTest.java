/*
 * Checks that AccountBalanceHelper returns, for each account and currency, the newest balance row
 * and its source entity under each value of the datasource parameter.
 */
package kd.tmc.mon.mobile.business;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.mon.PageTestBase;

public class AccountBalanceHelperTest extends PageTestBase {

    /** Latest balance not after today per account and currency; source A bank-enterprise, B journals, else by the account. */
    @Test
    public void latestBySource() {
        // Under C each account follows its own setting: account 11 reads from bei_bankbalance,
        // account 13 from cas_bankbalance.
        assertEquals("11_1=3000000 bei_bankbalance, 13_1=400000 cas_bankbalance", balances("C"));
        assertEquals("11_1=3000000 bei_bankbalance, 13_1=500000 bei_bankbalance", balances("A"));
        // Under B account 11 switches to the journal row, whose amount is 7000000 rather than the
        // 3000000 of the bank-enterprise row.
        assertEquals("11_1=7000000 cas_bankbalance, 13_1=400000 cas_bankbalance", balances("B"));
    }

    /**
     * Loads balances.json with params.datasource overwritten, then queries org 100, accounts 11
     * and 13 and currency 1. Keys join account and currency with an underscore, as 11_1. A TreeMap
     * sorts the keys so the joined string is stable.
     */
    private static String balances(String dataSource) {
        JSONObject data = data("balances.json");
        data.getJSONObject("params").put("datasource", dataSource);
        load(data);
        return new TreeMap<>(AccountBalanceHelper.getRecentAccountBalances(Collections.singleton(100L),
                new HashSet<>(Arrays.asList(11L, 13L)), Collections.singleton(1L))).entrySet().stream()
                .map(e -> e.getKey() + "=" + e.getValue().getBigDecimal("amount").toBigInteger() + " " + e.getValue().getString("entitynumber"))
                .collect(Collectors.joining(", "));
    }
}
