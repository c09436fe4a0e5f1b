/*
 * Unchecked exception that carries a business error code next to its message, so handlers can
 * branch on getErrorCode instead of parsing message text.
 */
package cn.valbetor.common.exception;

/**
 * 业务处理异常，带错误码
 */
public class ProcessException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String errorCode;

    public ProcessException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public ProcessException(String errorCode, Throwable cause) {
        super(cause);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
