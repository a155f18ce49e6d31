/*
 * Unchecked exception whose message is the error code itself, so a handler reads the code from
 * getMessage and callers need no throws clause.
 */
package cn.talretia.common.exception;

/**
 * 业务异常，消息即错误码（用于国际化消息查找）
 */
public class BusinessException extends RuntimeException {

    private static final long serialVersionUID = -3416518413475412370L;

    public BusinessException(String errorCode) {
        super(errorCode);
    }

    /**
     * The cause comes first here, the reverse of RuntimeException's own (message, cause) order.
     */
    public BusinessException(Throwable cause, String errorCode) {
        super(errorCode, cause);
    }
}
