/*
 * Registers the thread pool bean named asyncServiceExecutor, backed by
 * VisiableThreadPoolTaskExecutor.
 */
package com.weldanex.reader.config;

import com.weldanex.reader.task.VisiableThreadPoolTaskExecutor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * 异步任务线程池（签章任务）
 */
@Configuration
public class ExecutorConfig {

    @Bean("asyncServiceExecutor")
    public ThreadPoolTaskExecutor asyncServiceExecutor() {
        ThreadPoolTaskExecutor executor = new VisiableThreadPoolTaskExecutor();
        // The pool runs 2 threads and queues up to 100 tasks. Only when the queue is full does it
        // add threads, up to 4. A task that arrives while all 4 threads are busy and the queue is
        // full is rejected.
        executor.setCorePoolSize(2);
        executor.setMaxPoolSize(4);
        executor.setQueueCapacity(100);
        executor.setThreadNamePrefix("async-service-");
        return executor;
    }
}
