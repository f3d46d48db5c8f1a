/*
 * Extends Spring's ThreadPoolTaskExecutor so the overridden execute and submit(Callable) calls log
 * pool statistics and wrap each task. The wrapper carries an exception created on the submitting
 * thread. If the task throws, that captured stack is printed before the exception is rethrown,
 * linking a worker-thread failure back to the code that queued it.
 */
package com.weldanex.reader.task;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

public class VisiableThreadPoolTaskExecutor extends ThreadPoolTaskExecutor {

    private static final Logger logger = LoggerFactory.getLogger(VisiableThreadPoolTaskExecutor.class);

    @Override
    public void execute(Runnable task) {
        // Logged before hand-off, so the counts show the pool state before this task is queued.
        showPoolInfo();
        super.execute(wrap(task, getClientTrace()));
    }

    @Override
    public <T> Future<T> submit(Callable<T> task) {
        showPoolInfo();
        return super.submit(wrap(task, getClientTrace()));
    }

    /**
     * 增加对线程池执行中的任务数，完成的任务数，活跃线程数，队列中的任务数的日志
     */
    private void showPoolInfo() {
        // Spring throws IllegalStateException here if the executor has not been initialized yet.
        ThreadPoolExecutor threadPoolExecutor = getThreadPoolExecutor();
        logger.info("{}, taskCount [{}], completedTaskCount [{}], activeCount [{}], queueSize [{}]",
                Thread.currentThread().getName(),
                threadPoolExecutor.getTaskCount(),
                threadPoolExecutor.getCompletedTaskCount(),
                threadPoolExecutor.getActiveCount(),
                threadPoolExecutor.getQueue().size());
    }

    private Exception getClientTrace() {
        // Built on the caller's thread, so its stack trace records where the task was submitted.
        // It is only printed, never thrown.
        return new Exception("Client stack trace at thread creation", new RuntimeException());
    }

    private Runnable wrap(final Runnable task, final Exception clientStack) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Exception e) {
                    clientStack.printStackTrace();
                    // Rethrown unchanged so the pool still sees the failure. Errors are not
                    // caught, so they pass through without the submitter trace.
                    throw e;
                }
            }
        };
    }

    private <T> Callable<T> wrap(final Callable<T> task, final Exception clientStack) {
        return new Callable<T>() {

            @Override
            public T call() throws Exception {
                try {
                    return task.call();
                } catch (Exception e) {
                    clientStack.printStackTrace();
                    // Rethrowing lets the Future returned by submit report the same exception to
                    // whoever calls get.
                    throw e;
                }
            }
        };
    }
}
