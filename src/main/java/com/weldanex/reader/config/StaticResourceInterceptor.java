package com.weldanex.reader.config;

import org.springframework.web.servlet.HandlerInterceptor;

/**
 * 阅读器脚本请求拦截器，放行全部请求
 */
public class StaticResourceInterceptor implements HandlerInterceptor {
}
