/*
 * Lists the business error codes of the mon app. Each code carries a localized message template
 * that MONException formats with its arguments.
 */
package kd.tmc.mon.mobile.business.exception;

import kd.bos.dataentity.resource.ResManager;

/**
 * 资金洞察业务错误码
 */
public enum MONErrorCodeBox {

    /** 组织未设置本位币 */
    NO_CURRENCY(ResManager.loadKDString("组织未设置本位币，请先在会计核算体系中维护。", "MONErrorCodeBox_0", "tmc-mon-mobile")),
    /** 未维护汇率，args[0]：缺少汇率的币别名称 */
    NO_EXCHANGE_RATE(ResManager.loadKDString("币别%s未维护汇率。", "MONErrorCodeBox_1", "tmc-mon-mobile"));

    private final String message;

    MONErrorCodeBox(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    /** 异常是否为本错误码 */
    public boolean match(MONException e) {
        // Identity comparison is enough here because each enum constant is a single instance.
        return e.getErrorCode() == this;
    }
}
