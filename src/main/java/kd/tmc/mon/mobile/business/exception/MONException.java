/*
 * Unchecked exception carrying an MONErrorCodeBox and the arguments that fill its %s placeholders.
 * Callers test which code it holds with MONErrorCodeBox.match.
 */
package kd.tmc.mon.mobile.business.exception;

/**
 * 资金洞察业务异常：错误码及其参数
 */
public class MONException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final MONErrorCodeBox errorCode;
    private final Object[] args;

    public MONException(MONErrorCodeBox errorCode, Object... args) {
        // String.format ignores surplus arguments, so NO_CURRENCY given an argument still produces
        // its plain message.
        super(String.format(errorCode.getMessage(), args));
        this.errorCode = errorCode;
        this.args = args;
    }

    public MONErrorCodeBox getErrorCode() {
        return errorCode;
    }

    public Object[] getArgs() {
        return args;
    }
}
