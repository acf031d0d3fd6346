/*
 * Queries bank account rows of entity bd_accountbanks for a set of organizations, always limited
 * to status normal or closing, and returns either the rows or only their primary keys. The
 * org-based lookups all run through the overload that takes extra filters.
 * getAccountIdsByDataSource and queryByAccounts are package helpers that FundFlowHelper uses. The
 * first splits accounts between journal data and bank-interface data, and the second queries rows
 * for each side.
 */
package kd.tmc.mon.mobile.business;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 银行账户
 */
public class BankAccountHelper {

    private static final String ENTITY = "bd_accountbanks";

    /** 组织下状态为正常或销户中的账户 */
    public static List<DynamicObject> getAllBankAccountsByOrgs(Set<Long> orgIds, String fields) {
        return getAllBankAccountsByOrgs(orgIds, fields, new QFilter[0]);
    }

    /** 组织下状态为正常或销户中且满足条件的账户 */
    public static List<DynamicObject> getAllBankAccountsByOrgs(Set<Long> orgIds, String fields, QFilter[] filters) {
        // The caller's array is copied into a new list, so the org and status filters are appended
        // without changing it. An empty array leaves only those two filters.
        List<QFilter> qFilters = new ArrayList<>(Arrays.asList(filters));
        qFilters.add(new QFilter("company", "in", orgIds));
        qFilters.add(new QFilter("acctstatus", "in", new String[]{"normal", "closing"}));
        return QueryServiceHelper.query(ENTITY, fields, qFilters.toArray(new QFilter[0]));
    }

    /** 组织下账户的id */
    public static List<Object> getBankAccountsPkByOrgs(Set<Long> orgIds) {
        return getAllBankAccountsByOrgs(orgIds, "id").stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    /** 组织下开通银企接口的账户的id */
    public static List<Object> getBeiBankAccountsPkByOrgs(Set<Long> orgIds) {
        // Both fields are queried because the filter reads issetbankinterface. Only accounts where
        // it is true keep their key.
        return getAllBankAccountsByOrgs(orgIds, "id,issetbankinterface").stream()
                .filter(account -> account.getBoolean("issetbankinterface"))
                .map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    /** 指定id的账户 */
    public static List<DynamicObject> getBankAccounts(Set<Long> ids) {
        return QueryServiceHelper.query(ENTITY, "id,issetbankinterface", new QFilter("id", "in", ids).toArray());
    }

    /** 按数据来源分出取银企数据（bei 为 true）或银行日记账数据的账户id：A 全取银企，B 全取日记账，其他 开通银企接口的取银企 */
    static List<Object> getAccountIdsByDataSource(List<DynamicObject> accounts, String dataSource, boolean bei) {
        // With data source A every account is on the bank-interface side, and with B every account
        // is on the journal side. With any other value, including null, the split follows
        // issetbankinterface: an account with the flag true is returned when bei is true and left
        // out when bei is false. So the calls with bei true and bei false put each account in
        // exactly one of the two lists.
        return accounts.stream()
                .filter(account -> bei == ("A".equals(dataSource) || !"B".equals(dataSource) && account.getBoolean("issetbankinterface")))
                .map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    /** 账户字段属于给定账户且满足条件的行，无账户时为空 */
    static List<DynamicObject> queryByAccounts(String entity, String accountField, List<Object> accountIds, String fields, QFilter[] filters) {
        // Returning early avoids a query with an empty in list. The result is a new mutable list.
        if (accountIds.isEmpty()) {
            return new ArrayList<>();
        }
        QFilter accountFilter = new QFilter(accountField, "in", accountIds);
        // Each extra filter is ANDed into the account filter, so a row must match every condition.
        for (QFilter filter : filters) {
            accountFilter.and(filter);
        }
        return QueryServiceHelper.query(entity, fields, accountFilter.toArray());
    }
}
