/*
 * Checks AmountHandler conversion and formatting against balances.json loaded into the in-memory
 * Store. User 1's parameters of form mon_mine_m change the unit, the rate table and the display
 * currency. After each change the test fetches a new handler before asserting. The second test
 * covers currencies that have no rate to the display currency.
 */
package kd.tmc.mon.mobile.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

import kd.bos.data.ParameterHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Store;
import kd.tmc.mon.mobile.business.exception.MONErrorCodeBox;
import kd.tmc.mon.mobile.business.exception.MONException;

public class AmountHandlerTest {

    private static final BigDecimal AMOUNT = new BigDecimal("12345678.9");

    /** Rate of the table in force today, same currency as is, unit and precision, grouping, the currency's sign. */
    @Test
    public void convertAndFormat() {
        Store.load("balances.json");
        AmountHandler handler = AmountHandler.getAmountHandler();
        assertEquals("人民币", handler.getCurrency().getString("name"));
        assertEquals("万元", handler.getUnitAlias());
        // Under the default rate table, 100 of currency 2 becomes 710, while currency 1 comes back
        // unchanged as 5.5.
        assertEquals(0, new BigDecimal("710").compareTo(handler.convertByCurrency(2L, new BigDecimal(100))));
        assertEquals(0, new BigDecimal("5.5").compareTo(handler.convertByCurrency(1L, new BigDecimal("5.5"))));
        // The default unit 万元 divides by 10,000 and keeps two decimals: 12,345,678.9 / 10,000 =
        // 1,234.56789, shown as 1,234.57.
        assertEquals("1,234.57", handler.formatAmount(AMOUNT));
        // With a currency given, its sign goes ahead of the same figure; no rate is applied by
        // this call.
        assertEquals("$1,234.57", handler.formatAmount(BusinessDataServiceHelper.loadSingle(2L, "bd_currency"), AMOUNT));
        // Without unit conversion the whole amount is rounded to currency 3's precision and
        // prefixed with its sign: 12,345,678.9 becomes 12,345,679.
        assertEquals("J12,345,679", handler.formatAmountWithoutUnitConvert(BusinessDataServiceHelper.loadSingle(3L, "bd_currency"), AMOUNT));
        assertEquals("-1,234.57", handler.formatAmount(AMOUNT.negate()));

        // Unit 1 leaves the amount undivided, hence 12,345,678.90 below; rate table 2 turns the
        // 710 above into 650.
        ParameterHelper.saveUserCustParameter(1L, "mon_mine_m", "unit", "1");
        ParameterHelper.saveUserCustParameter(1L, "mon_mine_m", "exratetable", "2");
        handler = AmountHandler.getAmountHandler();
        assertEquals("元", handler.getUnitAlias());
        assertEquals("12,345,678.90", handler.formatAmount(AMOUNT));
        assertEquals(0, new BigDecimal("650").compareTo(handler.convertByCurrency(2L, new BigDecimal(100))));
        // Unit 100,000,000 with currency 3 gives precision 0. So 12,345,678.9 / 10^8 = 0.12 shows
        // 0, and 123,456,789 / 10^8 = 1.23 shows 1.
        ParameterHelper.saveUserCustParameter(1L, "mon_mine_m", "unit", "100000000");
        ParameterHelper.saveUserCustParameter(1L, "mon_mine_m", "currency", "3");
        handler = AmountHandler.getAmountHandler();
        assertEquals("亿元", handler.getUnitAlias());
        assertEquals(0, handler.getAmtPrecision());
        assertEquals("0", handler.formatAmount(AMOUNT));
        assertEquals("1", handler.formatAmount(new BigDecimal("123456789")));
    }

    /** A currency without a rate to the display currency: NO_EXCHANGE_RATE with the names of such currencies. */
    @Test
    public void missingRate() {
        Store.load("balances.json");
        AmountHandler handler = AmountHandler.getAmountHandler();
        // Of currencies 1, 2 and 3, only 3 lacks a rate to the display currency, so its name alone
        // is returned.
        assertEquals(Collections.singletonList("日元"), handler.verifyExchangeRate(new HashSet<>(Arrays.asList(1L, 2L, 3L))));
        try {
            // Converting currency 3 must throw NO_EXCHANGE_RATE, and its first argument is the
            // same list of names.
            handler.convertByCurrency(3L, BigDecimal.ONE);
            fail();
        } catch (MONException e) {
            assertTrue(MONErrorCodeBox.NO_EXCHANGE_RATE.match(e));
            assertEquals(Collections.singletonList("日元"), e.getArgs()[0]);
        }
        // With currency 3 as the display currency, the other two now lack rates and are listed by
        // name.
        ParameterHelper.saveUserCustParameter(1L, "mon_mine_m", "currency", "3");
        handler = AmountHandler.getAmountHandler();
        assertEquals(Arrays.asList("人民币", "美元"), handler.verifyExchangeRate(new HashSet<>(Arrays.asList(1L, 2L, 3L))));
    }
}
