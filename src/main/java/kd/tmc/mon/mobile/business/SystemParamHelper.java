/*
 * Reads parameters of the app numbered mon through SystemParamServiceHelper. Each getter is a
 * single lookup of one parameter key.
 */
package kd.tmc.mon.mobile.business;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 资金洞察应用参数
 */
public class SystemParamHelper {

    private static final String APP_NUMBER = "mon";

    /** 云之家轻应用id */
    public static Object getYzjAppId() {
        return SystemParamServiceHelper.getAppParameter(APP_NUMBER, "yzjappid");
    }

    /** 数据来源：A 只取银企数据，B 只取银行日记账，其他 开通银企的账户取银企数据，其余取日记账 */
    public static String getDataSource() {
        // The value is cast to String. BankAccountHelper.getAccountIdsByDataSource interprets it,
        // and treats null like any value other than A or B.
        return (String) SystemParamServiceHelper.getAppParameter(APP_NUMBER, "datasource");
    }

    /** 账户范围：BANK 银行账户，NOTBANK 非银行账户，其他 全部 */
    public static String getAcctRange() {
        return (String) SystemParamServiceHelper.getAppParameter(APP_NUMBER, "acctrange");
    }
}
