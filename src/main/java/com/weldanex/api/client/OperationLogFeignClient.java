package com.weldanex.api.client;

import com.weldanex.api.dto.OperationLogDTO;
import com.weldanex.common.result.Result;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * 操作日志服务
 */
@FeignClient(name = "operation-log-service", contextId = "operationLogFeignClient")
public interface OperationLogFeignClient {

    /**
     * 保存一条操作日志
     */
    @PostMapping("/operation-log")
    Result<Void> saveOperationLog(@RequestBody OperationLogDTO dto);
}
