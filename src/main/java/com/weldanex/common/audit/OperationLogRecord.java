package com.weldanex.common.audit;

import lombok.Data;

/**
 * 一条操作日志
 */
@Data
public class OperationLogRecord {

    /** 操作名称 */
    private String operation;

    /** 方法签名 */
    private String method;

    /** 参数 JSON */
    private String args;

    /** 是否成功 */
    private Boolean success;

    /** 失败信息 */
    private String error;

    /** 耗时（毫秒） */
    private Long durationMs;

    /** 操作时间（毫秒时间戳） */
    private Long operTime;
}
