/*
 * Holds the display settings for amounts: target currency, exchange-rate table and unit. They come
 * from the current user's parameters on mon_mine_m, with an organization's accounting system as
 * fallback. Rates to the display currency are looked up on demand and cached in the instance, so
 * reusing one handler avoids repeat queries. Formatting divides by the unit, rounds half up to a
 * precision and adds thousands separators and an optional sign.
 */
package kd.tmc.mon.mobile.business;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.ParameterHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.mon.mobile.business.exception.MONErrorCodeBox;
import kd.tmc.mon.mobile.business.exception.MONException;

/**
 * 金额处理：显示币别、汇率表和金额单位，折算与格式化
 */
public class AmountHandler {

    /** 用户在“我的”页面保存的选择 */
    private static final String MINE_FORM_ID = "mon_mine_m";

    private final DynamicObject currency;
    private final DynamicObject exratetable;
    private final BigDecimal unit;
    /** 币别id -> 到显示币别的汇率，无汇率时为null */
    private final Map<Long, BigDecimal> rates = new HashMap<>();

    private AmountHandler(DynamicObject base) {
        long userId = RequestContext.get().getCurrUserId();
        String currencyId = ParameterHelper.getUserCustParameter(userId, MINE_FORM_ID, "currency");
        String exratetableId = ParameterHelper.getUserCustParameter(userId, MINE_FORM_ID, "exratetable");
        String unitValue = ParameterHelper.getUserCustParameter(userId, MINE_FORM_ID, "unit");
        // With neither a user setting nor a base record the id is 0, and load returns null for the
        // currency.
        this.currency = load(StringUtils.isNotBlank(currencyId) ? Long.valueOf(currencyId)
                : base == null ? 0L : base.getLong("basecurrency"), "bd_currency");
        this.exratetable = load(StringUtils.isNotBlank(exratetableId) ? Long.valueOf(exratetableId)
                : base == null ? 0L : base.getLong("exratetable"), "bd_exratetable");
        // Only "1" and "100000000" are taken as given; any other value, such as "1000" or none,
        // yields 10000.
        this.unit = "1".equals(unitValue) || "100000000".equals(unitValue) ? new BigDecimal(unitValue) : new BigDecimal(10000);
    }

    /** 用户保存的币别、汇率表和单位，未保存的取主组织的本位币和汇率表，单位默认万元；不抛异常 */
    public static AmountHandler getAmountHandler() {
        // A missing accounting system is passed as null, so currency and rate table may end up
        // null.
        return new AmountHandler(queryAccountingSys(OrgHelper.getMainEntityOrgId(OrgHelper.getPermOrgs())));
    }

    /** 同上，未保存的取该组织的；组织未设置本位币时抛出 NO_CURRENCY */
    public static AmountHandler getAmountHandler(long orgId) {
        DynamicObject base = queryAccountingSys(orgId);
        // A zero base currency counts as unset.
        if (base == null || base.getLong("basecurrency") == 0L) {
            throw new MONException(MONErrorCodeBox.NO_CURRENCY);
        }
        return new AmountHandler(base);
    }

    private static DynamicObject queryAccountingSys(long orgId) {
        return QueryServiceHelper.queryOne("bd_accountingsys_base", "basecurrency,exratetable",
                new QFilter("baseacctorg", "=", orgId).toArray());
    }

    private static DynamicObject load(long id, String entity) {
        // Id 0 stands for "not set" and gives null without a query.
        return id == 0L ? null : BusinessDataServiceHelper.loadSingleFromCache(id, entity);
    }

    public DynamicObject getCurrency() {
        return currency;
    }

    public DynamicObject getExratetable() {
        return exratetable;
    }

    /** 单位名称：元、万元、亿元 */
    public String getUnitAlias() {
        // The unit is always 1, 10000 or 100000000, all within int range, so intValue compares
        // exactly; 100000000 falls through to the last name.
        if (unit.intValue() == 1) {
            return ResManager.loadKDString("元", "AmountHandler_0", "tmc-mon-mobile");
        }
        if (unit.intValue() == 10000) {
            return ResManager.loadKDString("万元", "AmountHandler_1", "tmc-mon-mobile");
        }
        return ResManager.loadKDString("亿元", "AmountHandler_2", "tmc-mon-mobile");
    }

    /** 显示币别的金额精度，无币别时为2 */
    public int getAmtPrecision() {
        return currency == null ? 2 : currency.getInt("amtprecision");
    }

    /** 按汇率表中最近生效（不晚于今天）的汇率折算为显示币别，同币别原样返回；无汇率时抛出 NO_EXCHANGE_RATE */
    public BigDecimal convertByCurrency(long currencyId, BigDecimal amount) {
        // Checking first raises the named error rather than multiplying by a missing rate.
        checkExchangeRate(Collections.singleton(currencyId));
        return amount.multiply(getRate(currencyId));
    }

    /** 没有到显示币别汇率的币别名称 */
    public List<String> verifyExchangeRate(Set<Long> currencyIds) {
        // Names come back ordered by currency number.
        return getCurrencyNames(currencyIds.stream().filter(id -> getRate(id) == null).collect(Collectors.toSet()));
    }

    /** 有币别没有汇率时抛出 NO_EXCHANGE_RATE，args[0] 为其名称 */
    void checkExchangeRate(Set<Long> currencyIds) {
        List<String> noExchangeRateCurrency = verifyExchangeRate(currencyIds);
        if (!noExchangeRateCurrency.isEmpty()) {
            throw new MONException(MONErrorCodeBox.NO_EXCHANGE_RATE, noExchangeRateCurrency);
        }
    }

    private List<String> getCurrencyNames(Set<Long> currencyIds) {
        return QueryServiceHelper.query("bd_currency", "name", new QFilter("id", "in", currencyIds).toArray(), "number asc")
                .stream().map(c -> c.getString("name")).collect(Collectors.toList());
    }

    private BigDecimal getRate(long currencyId) {
        // With no display currency the target id is 0.
        long toCurrencyId = currency == null ? 0L : currency.getLong("id");
        if (currencyId == toCurrencyId) {
            return BigDecimal.ONE;
        }
        // containsKey tells a cached null apart from a currency not yet looked up.
        if (!rates.containsKey(currencyId)) {
            // Sorting by effect date descending with a limit of 1 picks the rate in effect now;
            // with no rate table the table id 0 is used.
            DynamicObjectCollection exrates = QueryServiceHelper.query("bd_exrate", "rate",
                    new QFilter("exratetable", "=", exratetable == null ? 0L : exratetable.getLong("id"))
                            .and(new QFilter("currency", "=", currencyId))
                            .and(new QFilter("tocurrency", "=", toCurrencyId))
                            .and(new QFilter("effectdate", "<=", new Date())).toArray(),
                    "effectdate desc", 1);
            rates.put(currencyId, exrates.isEmpty() ? null : exrates.get(0).getBigDecimal("rate"));
        }
        return rates.get(currencyId);
    }

    /** 按单位折算 */
    public BigDecimal convertByUnit(BigDecimal amount) {
        // Division without a scale needs an exact quotient, which always exists because the unit
        // is a power of ten; 123456 divided by 10000 gives 12.3456.
        return amount.divide(unit);
    }

    /** 按单位折算，显示币别精度，千分位，不带符号 */
    public String formatAmount(Object amount) {
        // The amount must be a BigDecimal, since it is cast directly.
        return formatAmount("", getAmtPrecision(), (BigDecimal) amount);
    }

    /** 按单位折算，该币别的符号和精度，千分位 */
    public String formatAmount(DynamicObject currency, BigDecimal amount) {
        return formatAmount(currency.getString("sign"), currency.getInt("amtprecision"), amount);
    }

    /** 按单位折算，给定的符号和精度，千分位 */
    public String formatAmount(String sign, int precision, BigDecimal amount) {
        return formatAmountWithoutUnitConvert(sign, precision, convertByUnit(amount));
    }

    /** 不按单位折算，该币别的符号和精度，千分位 */
    public String formatAmountWithoutUnitConvert(DynamicObject currency, BigDecimal amount) {
        return formatAmountWithoutUnitConvert(currency.getString("sign"), currency.getInt("amtprecision"), amount);
    }

    /** 不按单位折算，给定的符号和精度，千分位 */
    public String formatAmountWithoutUnitConvert(String sign, int precision, BigDecimal amount) {
        // With precision 2, 1234567.891 becomes "1,234,567.89"; a null sign adds nothing in front.
        DecimalFormat format = new DecimalFormat("#,##0");
        format.setMinimumFractionDigits(precision);
        format.setMaximumFractionDigits(precision);
        // setScale with HALF_UP does the rounding before formatting, so 12.345 at precision 2
        // gives 12.35 rather than DecimalFormat's default half-even result.
        return (sign == null ? "" : sign) + format.format(amount.setScale(precision, RoundingMode.HALF_UP));
    }
}
