/*
 * Business error codes with default messages. None of them equals Result.SUCCESS_CODE 200, so any
 * Result built from one of them reports isSuccess as false.
 */
package com.weldanex.common.result;

/**
 * 业务错误码
 */
public enum ErrorCode {

    TICKET_INVALID(40001, "票据无效"),
    TICKET_EXPIRED(40101, "票据已过期"),
    DOC_NOT_FOUND(40401, "文档不存在"),
    TICKET_NOT_FOUND(40402, "票据不存在"),
    STORAGE_DOWNLOAD_FAILED(50001, "文件下载失败");

    private final int code;

    private final String message;

    ErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
