/*
 * Finds the latest balance per bank account and currency from two sources, the journal balances in
 * cas_bankbalance and the bank-enterprise balances in bei_bankbalance. BankAccountHelper splits
 * the accounts between the sources by a data source code, rows dated no later than now are queried
 * from each with identical column aliases, and they are merged per account and currency keeping
 * the later date. Public methods choose the accounts, currencies and data source, then return the
 * map, sum it after conversion through AmountHandler, group it into pie items, or reduce it to the
 * latest update per bank.
 */
package kd.tmc.mon.mobile.business;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.mon.mobile.enums.BankAccountDataSourceEnum;

/**
 * 账户余额：银企余额（bei_bankbalance）与日记账余额（cas_bankbalance）
 */
public class AccountBalanceHelper {

    private static final String CAS = "cas_bankbalance";
    private static final String BEI = "bei_bankbalance";
    /** 余额行的字段，两个来源别名一致：1 组织字段，2 账户字段，3 日期字段，4 实体 */
    private static final String SELECT = "%1$s org,%2$s bankaccount,currency,amount,valibalance,modifytime,%3$s bookdate,"
            + "%2$s.bank.id bank,%2$s.bankaccountnumber bankaccountnumber,%2$s.bank.name bankname,%1$s.name orgname,"
            + "currency.name currencyname,currency.sign currencysign,'%4$s' entitynumber";
    /**
     * For the journal source the organization, account and date fields are org, bankaccount and
     * bookdate.
     */
    private static final String CAS_SELECT = String.format(SELECT, "org", "bankaccount", "bookdate", CAS);
    /**
     * The bank-enterprise source uses company, accountbank and bizdate, aliased to the same names
     * so both row sets read alike.
     */
    private static final String BEI_SELECT = String.format(SELECT, "company", "accountbank", "bizdate", BEI);

    /** 组织账户各账户各币别的最新余额（按数据来源参数），有币别无汇率时抛出 NO_EXCHANGE_RATE */
    public static Map<String, DynamicObject> getRecentAccountBalancesByOrg(Set<Long> orgIds, AmountHandler amountHandler) {
        return getRecentAccountBalancesByOrg(orgIds, CAS_SELECT, BEI_SELECT, amountHandler);
    }

    /** 同上，行取给定的字段，须含别名 org, bankaccount, currency, bookdate */
    public static Map<String, DynamicObject> getRecentAccountBalancesByOrg(Set<Long> orgIds, String casSelect, String beiSelect,
                                                                          AmountHandler amountHandler) {
        List<DynamicObject> accounts = BankAccountHelper.getAllBankAccountsByOrgs(orgIds, "id,issetbankinterface");
        Map<String, DynamicObject> balances = getRecentBalances(orgIds, accounts, null, SystemParamHelper.getDataSource(), casSelect, beiSelect);
        // The rate check covers every currency found and throws before any balance is returned.
        amountHandler.checkExchangeRate(balances.values().stream().map(b -> b.getLong("currency")).collect(Collectors.toSet()));
        return balances;
    }

    /** 给定账户和币别的最新银企余额 */
    public static Map<String, DynamicObject> getRecentAccountBalancesByBank(Set<Long> orgIds, Set<Long> accountIds, Set<Long> currencyIds) {
        // Uses the fixed data source code "A" instead of the system parameter.
        return getRecentBalances(orgIds, BankAccountHelper.getBankAccounts(accountIds), currencyIds, "A", CAS_SELECT, BEI_SELECT);
    }

    /** 给定账户和币别的最新余额（按数据来源参数） */
    public static Map<String, DynamicObject> getRecentAccountBalances(Set<Long> orgIds, Set<Long> accountIds, Set<Long> currencyIds) {
        return getRecentBalances(orgIds, BankAccountHelper.getBankAccounts(accountIds), currencyIds, SystemParamHelper.getDataSource(),
                CAS_SELECT, BEI_SELECT);
    }

    /**
     * 各账户各币别日期不晚于今天的最新余额，键为 账户id_币别id
     * @param currencyIds 币别，为空时不限
     */
    private static Map<String, DynamicObject> getRecentBalances(Set<Long> orgIds, List<DynamicObject> accounts, Set<Long> currencyIds,
                                                                String dataSource, String casSelect, String beiSelect) {
        // The same account list is split by the boolean flag: false picks the accounts read from
        // the journal source, true those read from the bank-enterprise source.
        List<DynamicObject> rows = new ArrayList<>(BankAccountHelper.queryByAccounts(CAS, "bankaccount",
                BankAccountHelper.getAccountIdsByDataSource(accounts, dataSource, false), casSelect, filters("org", "bookdate", orgIds, currencyIds)));
        rows.addAll(BankAccountHelper.queryByAccounts(BEI, "accountbank",
                BankAccountHelper.getAccountIdsByDataSource(accounts, dataSource, true), beiSelect, filters("company", "bizdate", orgIds, currencyIds)));
        Map<String, DynamicObject> balances = new HashMap<>(rows.size());
        // Keys look like "1001_1"; because after is strict, on equal dates the row already stored
        // wins, and journal rows are added first.
        rows.forEach(row -> balances.merge(row.getLong("bankaccount") + "_" + row.getLong("currency"), row,
                (old, cur) -> cur.getDate("bookdate").after(old.getDate("bookdate")) ? cur : old));
        return balances;
    }

    private static QFilter[] filters(String orgField, String dateField, Set<Long> orgIds, Set<Long> currencyIds) {
        // The date limit is the current moment, so rows dated later today are excluded as well as
        // future ones.
        QFilter filter = new QFilter(orgField, "in", orgIds).and(new QFilter(dateField, "<=", new Date()));
        // A null set means no currency limit.
        if (currencyIds != null) {
            filter.and(new QFilter("currency", "in", currencyIds));
        }
        return filter.toArray();
    }

    /** 各行金额按币别折算为显示币别后的合计 */
    public static BigDecimal diffCurrencySumMoney(Collection<DynamicObject> balances, AmountHandler amountHandler) {
        return FundFlowHelper.diffCurrencySumMoney(balances, amountHandler);
    }

    /**
     * 组织最新余额按公司（company）、银行（bank）或币别（currency）分组的饼图项：值为折算后的合计；
     * 按币别时金额为原币合计、符号为该币别的，否则金额同值、符号为显示币别的
     */
    public static List<PieModel> groupAccountBalances(Set<Long> orgIds, String showRange) {
        AmountHandler amountHandler = AmountHandler.getAmountHandler();
        boolean byCurrency = "currency".equals(showRange);
        // Any showRange other than currency or bank groups by organization.
        String idField = byCurrency ? "currency" : ("bank".equals(showRange) ? "bank" : "org");
        String nameField = byCurrency ? "currencyname" : ("bank".equals(showRange) ? "bankname" : "orgname");
        String sign = amountHandler.getCurrency().getString("sign");
        return getRecentAccountBalancesByOrg(orgIds, amountHandler).values().stream()
                .collect(Collectors.groupingBy(b -> b.getLong(idField))).values().stream()
                .map(group -> {
                    // groupingBy never yields an empty group, so the first row always exists and
                    // supplies the name.
                    DynamicObject first = group.get(0);
                    BigDecimal value = diffCurrencySumMoney(group, amountHandler);
                    // By currency, the raw amount is the plain sum of amounts in that one
                    // currency, next to the converted value.
                    return byCurrency ? new PieModel(first.getString(nameField), value,
                            group.stream().map(b -> b.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add), first.getString("currencysign"))
                            : new PieModel(first.getString(nameField), value, sign);
                }).collect(Collectors.toList());
    }

    /** 各银行最新余额的最近更新时间（finorgname, modifytime），新的在前；FROM_A 只取银企余额，否则按数据来源参数 */
    public static Collection<DynamicObject> achieveLatelyBankBalanceRenewInfo(Set<Long> orgIds, BankAccountDataSourceEnum dataSourceEnum) {
        String dataSource = dataSourceEnum == BankAccountDataSourceEnum.FROM_A ? "A" : SystemParamHelper.getDataSource();
        List<DynamicObject> accounts = BankAccountHelper.getAllBankAccountsByOrgs(orgIds, "id,issetbankinterface");
        Map<Long, DynamicObject> latest = new HashMap<>();
        // Rows without a modify time are dropped, so banks whose rows all lack one are left out.
        getRecentBalances(orgIds, accounts, null, dataSource, CAS_SELECT, BEI_SELECT).values().stream()
                .filter(b -> b.getDate("modifytime") != null)
                .forEach(b -> latest.merge(b.getLong("bank"), b,
                        (old, cur) -> cur.getDate("modifytime").after(old.getDate("modifytime")) ? cur : old));
        // The rows are the same objects held in the map, so finorgname is set on them directly.
        latest.values().forEach(b -> b.set("finorgname", b.get("bankname")));
        // Sorted by modify time in descending order, newest first.
        return latest.values().stream().sorted(Comparator.comparing((DynamicObject b) -> b.getDate("modifytime")).reversed())
                .collect(Collectors.toList());
    }
}
