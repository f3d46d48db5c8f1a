/*
 * Connects the operation-log aspect to a sink that sends each audit record to a remote log service
 * through a Feign client. Any failure is logged as a warning and swallowed, so an outage of the
 * log service does not throw into the audited call.
 */
package com.weldanex.reader.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.weldanex.api.client.OperationLogFeignClient;
import com.weldanex.api.dto.OperationLogMappers;
import com.weldanex.common.audit.OperLogAspect;
import com.weldanex.common.audit.OperationLogSink;
import com.weldanex.common.result.Result;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;

/**
 * 注册操作日志切面；由 {@link OperationLogSink} 通过 Feign 远程写入操作日志。
 */
@Configuration(proxyBeanMethods = false)
@EnableAspectJAutoProxy(proxyTargetClass = true)
public class RemoteOperationLogConfig {

  private static final Logger log = LoggerFactory.getLogger(RemoteOperationLogConfig.class);

  @Bean
  public OperationLogSink operationLogSink(OperationLogFeignClient operationLogFeignClient) {
    // The sink is a lambda that converts each record with OperationLogMappers.toDto and then saves
    // it remotely.
    return record -> {
      try {
        Result<Void> r = operationLogFeignClient.saveOperationLog(OperationLogMappers.toDto(record));
        // A null result is treated as a failure, just like a result that is not a success.
        if (r == null || !r.isSuccess()) {
          log.warn("远程写入操作日志失败: {}", r);
        }
      } catch (Exception e) {
        log.warn("远程写入操作日志异常: {}", e.toString());
      }
    };
  }

  @Bean
  public OperLogAspect operLogAspect(OperationLogSink operationLogSink, ObjectMapper objectMapper) {
    return new OperLogAspect(operationLogSink, objectMapper);
  }
}
