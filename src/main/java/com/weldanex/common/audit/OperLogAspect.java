/*
 * Around advice for each method that carries OperLog. It times the call, records whether it
 * succeeded, and passes one record per call to the configured sink, whether the method returns or
 * throws.
 */
package com.weldanex.common.audit;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

/**
 * 为标注 {@link OperLog} 的方法记录操作日志，交给 {@link OperationLogSink}
 */
@Aspect
public class OperLogAspect {

    private final OperationLogSink operationLogSink;

    private final ObjectMapper objectMapper;

    public OperLogAspect(OperationLogSink operationLogSink, ObjectMapper objectMapper) {
        this.operationLogSink = operationLogSink;
        this.objectMapper = objectMapper;
    }

    /**
     * Binding the parameter name operLog to the annotation lets its value be read directly.
     */
    @Around("@annotation(operLog)")
    public Object around(ProceedingJoinPoint joinPoint, OperLog operLog) throws Throwable {
        long start = System.currentTimeMillis();
        OperationLogRecord record = new OperationLogRecord();
        record.setOperation(operLog.value());
        record.setMethod(joinPoint.getSignature().toShortString());
        // Arguments are serialized before proceed, so the log shows them as they were passed in.
        record.setArgs(toJson(joinPoint.getArgs()));
        record.setOperTime(start);
        try {
            Object result = joinPoint.proceed();
            record.setSuccess(true);
            return result;
        } catch (Throwable e) {
            record.setSuccess(false);
            record.setError(e.toString());
            // The original exception is rethrown unchanged after it is noted in the record.
            throw e;
        } finally {
            record.setDurationMs(System.currentTimeMillis() - start);
            // The sink runs in finally, once the result or exception is known. An exception thrown
            // by the sink replaces the method's own outcome.
            operationLogSink.accept(record);
        }
    }

    private String toJson(Object[] args) {
        try {
            return objectMapper.writeValueAsString(args);
        } catch (JsonProcessingException e) {
            return Arrays.toString(args);
        }
    }
}
