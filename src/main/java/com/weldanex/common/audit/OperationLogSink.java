/*
 * Destination that receives each finished operation log record.
 */
package com.weldanex.common.audit;

/**
 * 操作日志的去处
 */
@FunctionalInterface
public interface OperationLogSink {

    void accept(OperationLogRecord record);
}
