/*
 * Converts an audit record into the DTO that is sent through Feign.
 */
package com.weldanex.api.dto;

import com.weldanex.common.audit.OperationLogRecord;

import org.springframework.beans.BeanUtils;

/**
 * 操作日志转换
 */
public class OperationLogMappers {

    public static OperationLogDTO toDto(OperationLogRecord record) {
        OperationLogDTO dto = new OperationLogDTO();
        // Both classes have the same seven property names and types, so every field is copied.
        BeanUtils.copyProperties(record, dto);
        return dto;
    }
}
