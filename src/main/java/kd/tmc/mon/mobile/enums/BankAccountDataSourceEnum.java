package kd.tmc.mon.mobile.enums;

/**
 * 银行账户数据来源
 */
public enum BankAccountDataSourceEnum {

    /** 只取银企数据 */
    FROM_A,

    /** 按数据来源参数 datasource 取数 */
    BY_PARAM
}
