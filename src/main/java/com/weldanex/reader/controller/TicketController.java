/*
 * Internal HTTP endpoints for the ticket lifecycle: create, renew, revoke, watermark lookup, and
 * caching file info for a ticket. Each endpoint delegates to a service and wraps what it returns
 * in Result.ok. Create and revoke are audited through OperLog. A BizException thrown by any
 * handler here becomes a failed Result instead of propagating.
 */
package com.weldanex.reader.controller;

import com.weldanex.api.dto.TicketCreateRequest;
import com.weldanex.api.dto.TicketVO;
import com.weldanex.api.dto.WatermarkInfoVO;
import com.weldanex.common.audit.OperLog;
import com.weldanex.common.result.BizException;
import com.weldanex.common.result.Result;
import com.weldanex.reader.service.IFileAccessService;
import com.weldanex.reader.service.ITicketService;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * 票据内部接口：票据的创建、续期、撤销、水印查询与文档准备
 */
@RestController("ticketController")
public class TicketController {

    @Autowired
    private ITicketService ticketService;

    @Autowired
    private IFileAccessService fileAccessService;

    /**
     * 创建票据
     */
    @OperLog("创建访问票据")
    @PostMapping("/internal/reader/ticket")
    public Result<TicketVO> createTicket(@RequestBody TicketCreateRequest request) {
        return Result.ok(ticketService.createTicket(request));
    }

    /**
     * 续期票据
     */
    @PostMapping("/internal/reader/ticket/{ticketId}/renew")
    public Result<TicketVO> renewTicket(@PathVariable("ticketId") String ticketId) {
        return Result.ok(ticketService.renewTicket(ticketId));
    }

    /**
     * 撤销票据
     */
    @OperLog("撤销访问票据")
    @DeleteMapping("/internal/reader/ticket/{ticketId}")
    public Result<Void> revokeTicket(@PathVariable("ticketId") String ticketId) {
        ticketService.revokeTicket(ticketId);
        return Result.ok(null);
    }

    /**
     * 票据水印信息
     */
    @GetMapping("/internal/reader/ticket/{ticketId}/watermark")
    public Result<WatermarkInfoVO> getWatermarkInfo(@PathVariable("ticketId") String ticketId) {
        return Result.ok(ticketService.getWatermarkInfo(ticketId));
    }

    /**
     * 文档准备：缓存票据对应的文件存储 key 与加密密钥
     */
    @PostMapping("/internal/reader/document/prepare")
    public Result<Void> prepareDocument(@RequestBody Map<String, String> body) {
        // The body keys are ticketId, fileStoreKey and encryptKey. A missing key reaches the
        // service as null, because Map.get returns null.
        fileAccessService.cacheFileInfo(body.get("ticketId"), body.get("fileStoreKey"), body.get("encryptKey"));
        return Result.ok(null);
    }

    /**
     * 健康检查
     */
    @GetMapping("/reader/health")
    public Result<String> health() {
        // Fixed body with data UP; this endpoint calls no service.
        return Result.ok("UP");
    }

    /**
     * Applies only to the handlers in this controller. The business code goes into the body:
     * TICKET_EXPIRED gives 40101, and the exception message takes the place of the enum's default
     * text.
     */
    @ExceptionHandler(BizException.class)
    public Result<Void> handleBizException(BizException e) {
        return Result.fail(e.getErrorCode(), e.getMessage());
    }
}
