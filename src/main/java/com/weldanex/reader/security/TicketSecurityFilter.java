/*
 * Runs once per request and classifies it by the request URI. Public paths pass straight through.
 * For four exact file paths, it takes a ticket identifier from the request parameters. Every
 * branch ends by passing the request down the chain, so the filter only logs and never rejects a
 * request or writes a response. Its only state is the two immutable path sets.
 */
package com.weldanex.reader.security;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Ticket安全过滤器
 * <p>
 * 检查资源访问请求是否携带票据，未携带票据的请求按兼容旧模式放行。
 * 跳过公共路径（健康检查、内部API等）。
 * </p>
 * <p>
 * 需要票据校验的路径：
 * <ul>
 * <li>/fs/open — 文件打开</li>
 * <li>/fs/read — 文件读取</li>
 * <li>/fs/downloadFile — 文件下载</li>
 * <li>/fs/getFileStream — 文件流获取</li>
 * </ul>
 * </p>
 *
 */
@Component
public class TicketSecurityFilter extends OncePerRequestFilter {

    private static final Logger log = LoggerFactory.getLogger(TicketSecurityFilter.class);

    /** 需要票据校验的路径 */
    private static final Set<String> TICKET_REQUIRED_PATHS = Set.of(
        "/fs/open",
        "/fs/read",
        "/fs/downloadFile",
        "/fs/getFileStream"
    );

    /** 公共路径（不需要票据校验） */
    private static final Set<String> PUBLIC_PATHS = Set.of(
        "/reader/health",
        "/internal/reader/",
        "/home/",
        "/fs/isEncrypted"
    );

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
                                    FilterChain filterChain) throws ServletException, IOException {
        // getRequestURI excludes the query string and includes any context path, so "/fs/read?f=x"
        // is compared as "/fs/read".
        String path = request.getRequestURI();

        // 公共路径直接放行
        if (isPublicPath(path)) {
            filterChain.doFilter(request, response);
            return;
        }

        // 检查是否需要票据校验
        if (TICKET_REQUIRED_PATHS.contains(path)) {
            String fileName = request.getParameter("f");
            String ticket = request.getParameter("ticket");

            // "f" wins whenever it is present, even when blank. With f="" and ticket="TKT1" the
            // result is "", which takes the debug branch below.
            String ticketId = fileName != null ? fileName : ticket;

            if (ticketId == null || ticketId.isBlank()) {
                // 兼容旧模式：不带票据的请求放行
                log.debug("非票据访问，允许通过(兼容旧模式): path={}", path);
            }
        }

        // Both ticket-bearing and ticketless requests reach this line.
        filterChain.doFilter(request, response);
    }

    /**
     * 判断是否为公共路径（不需要票据校验）
     */
    private boolean isPublicPath(String path) {
        // This is a prefix test, so "/home/x" and "/fs/isEncryptedAll" both count as public.
        for (String publicPath : PUBLIC_PATHS) {
            if (path.startsWith(publicPath)) {
                return true;
            }
        }
        return path.equals("/reader/health");
    }
}
