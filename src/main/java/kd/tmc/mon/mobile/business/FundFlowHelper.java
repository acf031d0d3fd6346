/*
 * Reads bank journal rows (cas_bankjournal) and bank-interface transaction detail rows
 * (bei_transdetail) for organizations and date ranges. It sums amounts per currency, then converts
 * the sums to the display currency with an AmountHandler. getTradeDetails merges the two sources
 * according to the data-source parameter, and sumTraceMoney builds its counts and totals on that
 * merge. The other queries read only the journal and attach names, totals or fund flow items to
 * the rows they return. Every range is half-open: start included, end excluded.
 */
package kd.tmc.mon.mobile.business;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 资金流水：银行日记账与银企交易明细
 */
public class FundFlowHelper {

    private static final String JOURNAL = "cas_bankjournal";
    private static final String TRANS_DETAIL = "bei_transdetail";

    /**
     * 账户的交易明细：按数据来源参数，银企数据的账户取银企交易明细，其余取银行日记账
     * @param casFields 银行日记账的字段
     * @param beiFields 银企交易明细的字段，别名与日记账一致
     */
    public static List<DynamicObject> getTradeDetails(List<DynamicObject> accounts, String casFields, String beiFields,
                                                      QFilter[] casFilters, QFilter[] beiFilters) {
        String dataSource = SystemParamHelper.getDataSource();
        // Journal rows come first, then transaction detail rows. Because getAccountIdsByDataSource
        // puts each account on one side only, no account's data is read from both sources.
        List<DynamicObject> tradeDetails = new ArrayList<>(BankAccountHelper.queryByAccounts(JOURNAL, "accountbank",
                BankAccountHelper.getAccountIdsByDataSource(accounts, dataSource, false), casFields, casFilters));
        tradeDetails.addAll(BankAccountHelper.queryByAccounts(TRANS_DETAIL, "accountbank",
                BankAccountHelper.getAccountIdsByDataSource(accounts, dataSource, true), beiFields, beiFilters));
        return tradeDetails;
    }

    /**
     * 组织账户在[begin, end)内的收支笔数和折算为显示币别的收支金额：incount, outcount, inTotal, outTotal
     */
    public static Map<String, BigDecimal> sumTraceMoney(Set<Long> orgIds, Date begin, Date end) {
        List<DynamicObject> accounts = BankAccountHelper.getAllBankAccountsByOrgs(orgIds, "id,issetbankinterface");
        // The journal side filters on org and bookdate, and the detail side on company and
        // bizdate, over the same half-open range.
        QFilter casFilter = journalFilter(orgIds, begin, end);
        QFilter beiFilter = new QFilter("company", "in", orgIds).and(new QFilter("bizdate", ">=", begin)).and(new QFilter("bizdate", "<", end));
        // The detail field list swaps debit and credit through aliases: detail creditamount is
        // read as debitamount, and detail debitamount as creditamount. The in/out split below then
        // reads one column name for rows of both sources.
        List<DynamicObject> tradeDetails = getTradeDetails(accounts, "currency,debitamount,creditamount",
                "currency,debitamount creditamount,creditamount debitamount", casFilter.toArray(), beiFilter.toArray());
        // A row counts as income when debitamount is above zero and as outgo when creditamount is
        // above zero. A row with both above zero counts in both lists, and a row with neither
        // counts in none.
        List<DynamicObject> ins = tradeDetails.stream().filter(d -> d.getBigDecimal("debitamount").signum() > 0).collect(Collectors.toList());
        List<DynamicObject> outs = tradeDetails.stream().filter(d -> d.getBigDecimal("creditamount").signum() > 0).collect(Collectors.toList());
        AmountHandler amountHandler = AmountHandler.getAmountHandler();
        Map<String, BigDecimal> result = new HashMap<>(4);
        // Counts are stored as BigDecimal so that all four values share one map type.
        result.put("incount", new BigDecimal(ins.size()));
        result.put("outcount", new BigDecimal(outs.size()));
        // Amounts are summed per currency id first, so conversion runs once per currency rather
        // than once per row.
        result.put("inTotal", diffCurrencyToMainCurrency(sumByCurrency(ins, "debitamount"), amountHandler));
        result.put("outTotal", diffCurrencyToMainCurrency(sumByCurrency(outs, "creditamount"), amountHandler));
        return result;
    }

    /**
     * 组织在[start, end)内的银行日记账
     */
    public static List<DynamicObject> getBankJournals(Set<Long> orgIds, Date start, Date end) {
        return QueryServiceHelper.query(JOURNAL, "id,org.name orgName,currency,currency.sign,currency.amtprecision,"
                + "debitamount,creditamount,bookdate,direction,'cas_bankjournal' entityname", journalFilter(orgIds, start, end).toArray());
    }

    /**
     * Every journal query here shares this filter: org in orgIds and bookdate within [start, end).
     */
    private static QFilter journalFilter(Set<Long> orgIds, Date start, Date end) {
        return new QFilter("org", "in", orgIds).and(new QFilter("bookdate", ">=", start)).and(new QFilter("bookdate", "<", end));
    }

    /**
     * 对方为客户（bd_customer，取收款）或供应商（bd_supplier，取付款）的银行日记账：name（对方名称）, currency, amount
     */
    public static List<DynamicObject> getBankJournalsJoinUser(String recPayerType, Set<Long> orgIds, Date start, Date end) {
        // Any type other than bd_customer reads creditamount. The chosen column is aliased as
        // amount, so callers read one name.
        String amountField = "bd_customer".equals(recPayerType) ? "debitamount" : "creditamount";
        QFilter filter = new QFilter("oppunittype", "=", recPayerType).and(new QFilter(amountField, ">", BigDecimal.ZERO));
        DynamicObjectCollection journals = QueryServiceHelper.query(JOURNAL, "oppuser,currency," + amountField + " amount",
                filter.and(journalFilter(orgIds, start, end)).toArray());
        // Counterpart names come from one query against the entity named by recPayerType, keyed by
        // id.
        Map<Long, String> names = QueryServiceHelper.query(recPayerType, "id,name",
                new QFilter("id", "in", journals.stream().map(j -> j.getLong("oppuser")).collect(Collectors.toSet())).toArray())
                .stream().collect(Collectors.toMap(user -> user.getLong("id"), user -> user.getString("name")));
        // A journal whose counterpart id is not found in that query gets a null name.
        journals.forEach(journal -> journal.set("name", names.get(journal.getLong("oppuser"))));
        return journals;
    }

    /**
     * 银行日记账按账户银行：name（银行类别名称，无类别取银行名称）, currency, amount（收支合计）
     */
    public static List<DynamicObject> getBankJournalsJoinAccount(Set<Long> orgIds, Date start, Date end) {
        // The case expression falls back to the bank's name when its bank category has no name.
        DynamicObjectCollection journals = QueryServiceHelper.query(JOURNAL, "currency,debitamount,creditamount,"
                + "case when accountbank.bank.bank_cate.name is null then accountbank.bank.name else accountbank.bank.bank_cate.name end as name",
                journalFilter(orgIds, start, end).toArray());
        // amount is debit plus credit. For example, debit 0 and credit 250 give 250.
        journals.forEach(journal -> journal.set("amount", journal.getBigDecimal("debitamount").add(journal.getBigDecimal("creditamount"))));
        return journals;
    }

    /**
     * 资金流向构成：金额字段大于0的银行日记账按首行分录的资金流水项目分组（无项目为0），
     * dataKey 为[middle, end)（middle为空时[start, end)），dataKey4Ratio 为[start, middle)；
     * 行含 currency, amount, itemParent, itemNum, itemName
     */
    public static HashMap<String, Map<Long, List<DynamicObject>>> getBankJournal4TrafficStructure(Set<Long> orgIds, Date start, Date middle,
                                                                                                 Date end, String amountField) {
        // Only journals whose chosen amount column is above zero are read, over the whole [start,
        // end) range. middle is used only to split them afterwards.
        QFilter filter = new QFilter(amountField, ">", BigDecimal.ZERO).and(journalFilter(orgIds, start, end));
        DynamicObjectCollection journals = QueryServiceHelper.query(JOURNAL, "id,bookdate,currency," + amountField + " amount", filter.toArray());
        // Entries are sorted by e_seq ascending, and the merge function keeps the first value for
        // each billid. Each journal therefore maps to the fund flow item of its lowest-sequence
        // entry.
        Map<Long, DynamicObject> items = QueryServiceHelper.query("cas_bankjournalentry",
                "billid,e_fundflowitem.id itemId,e_fundflowitem.parent.id itemParent,e_fundflowitem.number itemNum,e_fundflowitem.name itemName",
                new QFilter("billid", "in", journals.stream().map(j -> j.getLong("id")).collect(Collectors.toList())).toArray(), "e_seq asc")
                .stream().collect(Collectors.toMap(entry -> entry.getLong("billid"), entry -> entry, (first, next) -> first));
        HashMap<String, Map<Long, List<DynamicObject>>> result = new HashMap<>(2);
        for (DynamicObject journal : journals) {
            DynamicObject item = items.get(journal.getLong("id"));
            if (item != null) {
                journal.set("itemParent", item.get("itemParent"));
                journal.set("itemNum", item.get("itemNum"));
                journal.set("itemName", item.get("itemName"));
            }
            // A journal booked before middle goes to dataKey4Ratio, and all others go to dataKey.
            // For example, with start, middle and end on days 1, 31 and 59, a journal on day 15
            // goes to dataKey4Ratio and one on day 31 to dataKey. A null middle puts every journal
            // in dataKey.
            String key = middle != null && journal.getDate("bookdate").before(middle) ? "dataKey4Ratio" : "dataKey";
            result.computeIfAbsent(key, k -> new HashMap<>())
                    .computeIfAbsent(item == null ? 0L : item.getLong("itemId"), k -> new ArrayList<>()).add(journal);
        }
        return result;
    }

    /** 各行金额（amount）按币别（currency）折算为显示币别后的合计 */
    public static BigDecimal diffCurrencySumMoney(Collection<DynamicObject> rows, AmountHandler amountHandler) {
        return diffCurrencyToMainCurrency(sumByCurrency(rows, "amount"), amountHandler);
    }

    private static Map<Long, BigDecimal> sumByCurrency(Collection<DynamicObject> rows, String amountField) {
        // Rows are keyed by currency id, and amounts of the same currency are added. For example,
        // rows (1, 10), (1, 5) and (2, 3) give {1: 15, 2: 3}. An empty collection gives an empty
        // map.
        return rows.stream().collect(Collectors.toMap(row -> row.getLong("currency"), row -> row.getBigDecimal(amountField), BigDecimal::add));
    }

    /** 币别 -> 金额 折算为显示币别后的合计；有币别无汇率时抛出 NO_EXCHANGE_RATE */
    public static BigDecimal diffCurrencyToMainCurrency(Map<Long, BigDecimal> amountMap, AmountHandler amountHandler) {
        // Rates for every currency are checked before any conversion, so one failing currency
        // stops the whole sum. For an empty map the reduce yields zero.
        amountHandler.checkExchangeRate(amountMap.keySet());
        return amountMap.entrySet().stream().map(e -> amountHandler.convertByCurrency(e.getKey(), e.getValue()))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }
}
