/*
 * Common response envelope. ok sets code 200 and the data; fail sets an error code and a message
 * and leaves data null.
 */
package com.weldanex.common.result;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Data;

/**
 * 统一响应
 */
@Data
public class Result<T> {

    public static final int SUCCESS_CODE = 200;

    private int code;

    private String message;

    private T data;

    public static <T> Result<T> ok(T data) {
        Result<T> result = new Result<>();
        result.setCode(SUCCESS_CODE);
        result.setMessage("success");
        result.setData(data);
        return result;
    }

    public static <T> Result<T> fail(ErrorCode errorCode, String message) {
        Result<T> result = new Result<>();
        result.setCode(errorCode.getCode());
        result.setMessage(message);
        return result;
    }

    /**
     * Ignored by Jackson, so this derived flag is not written into the JSON beside code.
     */
    @JsonIgnore
    public boolean isSuccess() {
        return code == SUCCESS_CODE;
    }
}
