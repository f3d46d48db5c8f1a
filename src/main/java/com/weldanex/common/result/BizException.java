/*
 * Unchecked exception that carries an ErrorCode. TicketController turns it into a failed Result
 * that holds this code and message.
 */
package com.weldanex.common.result;

/**
 * 业务异常，携带错误码
 */
public class BizException extends RuntimeException {

    private final ErrorCode errorCode;

    public BizException(ErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
