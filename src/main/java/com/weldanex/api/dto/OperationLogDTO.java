/*
 * Wire form of one operation log entry sent to the log service, with the same fields as
 * OperationLogRecord.
 */
package com.weldanex.api.dto;

import lombok.Data;

/**
 * 远程操作日志
 */
@Data
public class OperationLogDTO {

    private String operation;

    private String method;

    private String args;

    private Boolean success;

    private String error;

    private Long durationMs;

    private Long operTime;
}
