/*
 * Keeps document-access tickets as JSON strings in Redis under the reader:ticket: prefix, with the
 * key's Redis TTL set from the same seconds value as the expiry stored inside the ticket.
 * createTicket writes a ticket. getTicket reads it, and if the stored expiry has passed it deletes
 * the ticket along with the reader:file_cache: entry and the reader-side permission context.
 * renewTicket moves the ticket key and an existing, expiring file-cache key out to 900 seconds,
 * but only once 300 seconds or fewer remain. validateAndGetTicket runs the format check, the read
 * and the renewal in order. getWatermarkInfo reads without renewing and fills in missing watermark
 * text from the perm service.
 */
package com.weldanex.reader.service.impl;

import com.alibaba.fastjson2.JSON;
import com.weldanex.api.client.PermFeignClient;
import com.weldanex.api.dto.DocMaskConfigDTO;
import com.weldanex.api.dto.FileAccessTicket;
import com.weldanex.api.dto.TicketCreateRequest;
import com.weldanex.api.dto.TicketVO;
import com.weldanex.api.dto.WatermarkInfoVO;
import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;
import com.weldanex.common.result.Result;
import com.weldanex.common.util.IdGenerator;
import com.weldanex.reader.service.ITicketService;
import com.weldanex.reader.service.PermFileAccessInterfaceImpl;

import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

/**
 * 访问票据服务实现
 * <p>
 * 核心功能：
 * 1. 创建访问票据（写入Redis，支持动态TTL）
 * 2. 查询票据信息
 * 3. 票据续期（活跃期间自动延长）
 * 4. 撤销票据
 * </p>
 * <p>
 * TTL策略：
 * - 默认15分钟，最大120分钟
 * - 访问时自动续期（距过期不足5分钟时）
 * - 票据过期后自动删除（Redis TTL机制）
 * </p>
 * <p>
 * Redis Key设计：
 * - 票据数据：reader:ticket:{ticketId}
 * - TTL：服务端控制，默认15分钟
 * </p>
 */
@Service
public class TicketServiceImpl implements ITicketService {

    private static final Logger log = LoggerFactory.getLogger(TicketServiceImpl.class);

    /** Redis客户端 */
    private final StringRedisTemplate redisTemplate;

    /** Perm服务Feign客户端（用于降级查询） */
    private final PermFeignClient permFeignClient;

    /** 阅读端缓存的票据权限上下文，票据撤销或过期时一并清理 */
    @Autowired(required = false)
    @Lazy
    private PermFileAccessInterfaceImpl permFileAccessInterface;

    /**
     * 构造注入
     */
    public TicketServiceImpl(StringRedisTemplate redisTemplate, PermFeignClient permFeignClient) {
        this.redisTemplate = redisTemplate;
        this.permFeignClient = permFeignClient;
    }

    /**
     * TTL minutes come from the request capped at 120, or 15 when absent: a request of 200 gives
     * 120 minutes (7200 seconds), and none gives 900 seconds. The same ttlSeconds drives both the
     * stored expireAt and the Redis key lifetime.
     */
    @Override
    public TicketVO createTicket(TicketCreateRequest request) {
        // 1. 计算TTL（最大不超过2小时）
        int ttlMinutes = request.getTicketTtlMinutes() != null 
                ? Math.min(request.getTicketTtlMinutes(), 120) 
                : 15;
        int ttlSeconds = ttlMinutes * 60;

        // 2. 生成票据ID
        String ticketId = "TKT" + IdGenerator.uuid();

        // 3. 构建参数
        long now = System.currentTimeMillis();
        // The 1000L literal makes the multiplication long before it is added to the epoch millis.
        long expireAt = now + ttlSeconds * 1000L;
        FileAccessTicket ticket = FileAccessTicket.fromRequest(request, ticketId, now, expireAt, ttlSeconds);

        // 4. 写入Redis
        String key = "reader:ticket:" + ticketId;
        String jsonValue = JSON.toJSONString(ticket);
        // The key is written with an expiry, so Redis removes it on its own when the ticket lapses
        // even if nothing reads it again.
        redisTemplate.opsForValue().set(key, jsonValue, ttlSeconds, TimeUnit.SECONDS);

        log.info("票据创建成功: ticketId={}, docId={}, userId={}, ttl={}min",
                ticketId, request.getDocId(), request.getUserId(), ttlMinutes);

        // 5. 返回VO
        return TicketVO.of(ticketId, request.getDocId(), expireAt, ttlSeconds);
    }

    /**
     * Throws TICKET_NOT_FOUND when the key is missing or holds an empty string, and TICKET_EXPIRED
     * when the parsed ticket reports itself expired; only a live ticket is returned.
     */
    @Override
    public FileAccessTicket getTicket(String ticketId) {
        String key = "reader:ticket:" + ticketId;
        String jsonValue = redisTemplate.opsForValue().get(key);

        if (jsonValue == null || jsonValue.isEmpty()) {
            log.warn("票据不存在: ticketId={}", ticketId);
            throw new BizException(ErrorCode.TICKET_NOT_FOUND, "访问票据不存在");
        }

        FileAccessTicket ticket = JSON.parseObject(jsonValue, FileAccessTicket.class);

        // 检查是否过期
        if (ticket.isExpired()) {
            // An expired ticket that is still present is deleted here, and its file cache and
            // permission context cleared, before the error is thrown, so later reads see not-found
            // instead.
            log.warn("票据已过期: ticketId={}, expireAt={}", ticketId, ticket.getExpireAt());
            // 清理过期票据
            redisTemplate.delete(key);
            // 同时清理文件缓存
            cleanupFileCache(ticketId);
            throw new BizException(ErrorCode.TICKET_EXPIRED, "访问票据已过期");
        }

        return ticket;
    }

    /**
     * Reads and checks the ticket the same way as getTicket, then leaves it untouched if more than
     * 300 seconds remain. Example: with 400 seconds left, the current expiry and TTL are returned
     * unchanged; with 240 seconds left, the ticket is renewed with 900 seconds and the key is
     * rewritten with a 900-second TTL.
     */
    @Override
    public TicketVO renewTicket(String ticketId) {
        String key = "reader:ticket:" + ticketId;
        String jsonValue = redisTemplate.opsForValue().get(key);

        if (jsonValue == null || jsonValue.isEmpty()) {
            log.warn("票据续期失败-票据不存在: ticketId={}", ticketId);
            throw new BizException(ErrorCode.TICKET_NOT_FOUND, "访问票据不存在，无法续期");
        }

        FileAccessTicket ticket = JSON.parseObject(jsonValue, FileAccessTicket.class);

        // 检查是否已过期
        if (ticket.isExpired()) {
            redisTemplate.delete(key);
            cleanupFileCache(ticketId);
            throw new BizException(ErrorCode.TICKET_EXPIRED, "访问票据已过期，无法续期");
        }

        // 计算剩余有效时间
        long remainingMs = ticket.getExpireAt() - System.currentTimeMillis();
        // Integer division truncates, so 300.9 seconds left counts as 300 and triggers renewal.
        long remainingSeconds = remainingMs / 1000;

        // 如果距过期超过阈值，不需要续期
        if (remainingSeconds > 300L) {
            log.debug("票据未接近过期，无需续期: ticketId={}, remaining={}s", ticketId, remainingSeconds);
            return TicketVO.of(ticket.getTicketId(), ticket.getDocId(), 
                    ticket.getExpireAt(), ticket.getTtlSeconds());
        }

        // 续期：设置新的过期时间
        int newTtlSeconds = 900;
        ticket.renew(newTtlSeconds);

        // 更新Redis
        String jsonNewValue = JSON.toJSONString(ticket);
        // The ticket's Redis TTL is rewritten to the same 900 s passed to renew, keeping key
        // lifetime and stored data aligned. Written only while the key exists, so a ticket revoked
        // since the read above is not brought back.
        Boolean written = redisTemplate.opsForValue().setIfPresent(key, jsonNewValue, newTtlSeconds, TimeUnit.SECONDS);
        // setIfPresent gives false, or null, when the key is gone; both are reported as not found.
        if (!Boolean.TRUE.equals(written)) {
            throw new BizException(ErrorCode.TICKET_NOT_FOUND, "访问票据不存在，无法续期");
        }

        // 续期文件缓存（与票据保持同步）
        String fileCacheKey = "reader:file_cache:" + ticketId;
        // Redis reports -1 for a key with no expiry and -2 for a missing key. Because of that,
        // only a file cache that exists and already expires is extended, and none is created here.
        Long fileCacheTtl = redisTemplate.getExpire(fileCacheKey, TimeUnit.SECONDS);
        if (fileCacheTtl != null && fileCacheTtl > 0) {
            // 文件缓存也续期到同样时间
            redisTemplate.expire(fileCacheKey, newTtlSeconds, TimeUnit.SECONDS);
        }

        log.info("票据续期成功: ticketId={}, newExpireAt={}, newTtl={}s",
                ticketId, ticket.getExpireAt(), newTtlSeconds);

        return TicketVO.of(ticket.getTicketId(), ticket.getDocId(), 
                ticket.getExpireAt(), newTtlSeconds);
    }

    /**
     * Deletes the ticket and always runs the cache cleanup, even when the ticket key was already
     * gone, so file caches and permission contexts are cleared either way; a missing ticket only
     * changes the log level.
     */
    @Override
    public void revokeTicket(String ticketId) {
        String key = "reader:ticket:" + ticketId;
        Boolean deleted = redisTemplate.delete(key);

        // 同时清理文件缓存
        cleanupFileCache(ticketId);

        if (Boolean.TRUE.equals(deleted)) {
            log.info("票据撤销成功: ticketId={}", ticketId);
        } else {
            log.warn("票据撤销-票据不存在: ticketId={}", ticketId);
        }
    }

    /**
     * Rejects null, blank and non-TKT ids with TICKET_INVALID before touching Redis; createTicket
     * always produces ids with this prefix.
     */
    @Override
    public FileAccessTicket validateAndGetTicket(String ticketId) {
        // 1. 票据格式校验
        if (ticketId == null || ticketId.isBlank()) {
            throw new BizException(ErrorCode.TICKET_INVALID, "票据ID不能为空");
        }
        if (!ticketId.startsWith("TKT")) {
            throw new BizException(ErrorCode.TICKET_INVALID, "票据格式无效");
        }

        // 2. 获取票据
        FileAccessTicket ticket = getTicket(ticketId);

        // 3. 自动续期
        renewTicket(ticketId);

        // The returned ticket is the copy read before renewTicket ran, so its expireAt is the
        // pre-renewal value even when renewal moved it; renewTicket reads the key again on its
        // own.
        return ticket;
    }

    /**
     * Applies the same id checks and read as validateAndGetTicket, but does not renew the ticket,
     * so querying watermark info does not extend access.
     */
    @Override
    public WatermarkInfoVO getWatermarkInfo(String ticketId) {
        // 1. 票据格式校验
        if (ticketId == null || ticketId.isBlank()) {
            throw new BizException(ErrorCode.TICKET_INVALID, "票据ID不能为空");
        }
        if (!ticketId.startsWith("TKT")) {
            throw new BizException(ErrorCode.TICKET_INVALID, "票据格式无效");
        }

        // 2. 获取票据（已含过期校验）
        FileAccessTicket ticket = getTicket(ticketId);

        // 3. 提取水印信息
        Boolean watermarkEnabled = ticket.getWatermarkEnabled();
        String watermarkText = ticket.getWatermarkText();
        BigDecimal watermarkOpacity = ticket.getWatermarkOpacity();
        Integer watermarkFontSize = ticket.getWatermarkFontSize();
        Integer watermarkRotation = ticket.getWatermarkRotation();

        // 4. 降级：如果票据中的水印信息为空，尝试从perm服务获取
        if (watermarkText == null || watermarkText.isEmpty()) {
            // The perm service is consulted only when the ticket has no watermark text; a ticket
            // that has text keeps all of its own watermark fields.
            DocMaskConfigDTO config = fetchMaskConfigFallback(ticket.getDocId(), ticket.getUserId());
            if (config != null) {
                // 使用perm配置覆盖
                if (config.getWatermarkEnabled() != null) {
                    // Each perm field replaces the ticket's value only when it is non-null, and
                    // the text only when it is non-empty, so a partial config keeps the ticket's
                    // other values. A null config leaves everything as it is in the ticket.
                    watermarkEnabled = config.getWatermarkEnabled();
                }
                if (config.getWatermarkText() != null && !config.getWatermarkText().isEmpty()) {
                    watermarkText = config.getWatermarkText();
                }
                if (config.getWatermarkOpacity() != null) {
                    watermarkOpacity = config.getWatermarkOpacity();
                }
                if (config.getWatermarkFontSize() != null) {
                    watermarkFontSize = config.getWatermarkFontSize();
                }
                if (config.getWatermarkRotation() != null) {
                    watermarkRotation = config.getWatermarkRotation();
                }
                log.info("水印信息从perm服务回退获取: ticketId={}, docId={}, watermarkText={}",
                        ticket.getTicketId(), ticket.getDocId(), watermarkText);
            }
        }

        // 5. 构建返回VO
        WatermarkInfoVO vo = WatermarkInfoVO.of(
                ticket.getTicketId(),
                ticket.getDocId(),
                ticket.getUserId(),
                ticket.getExpireAt(),
                watermarkEnabled,
                watermarkText,
                watermarkOpacity,
                watermarkFontSize,
                watermarkRotation
        );

        log.info("查询水印信息: ticketId={}, docId={}, watermarkEnabled={}, watermarkText={}",
                ticket.getTicketId(), ticket.getDocId(), vo.getWatermarkEnabled(), vo.getWatermarkText());

        return vo;
    }

    /**
     * 从perm服务获取脱敏配置（降级查询）
     * <p>
     * 当票据中的水印信息为空时，从perm服务查询当前用户的脱敏配置，
     * 用于获取水印文字、透明度、字体大小、旋转角度等信息。
     * </p>
     *
     * @param docId  文档ID
     * @param userId 用户ID
     * @return 脱敏配置，查询失败返回null
     */
    private DocMaskConfigDTO fetchMaskConfigFallback(String docId, String userId) {
        // Returns data only for a non-null, successful result that carries data. A null result, a
        // failure code, missing data or any thrown exception all yield null, so the watermark
        // lookup carries on with the ticket's own values.
        try {
            Result<DocMaskConfigDTO> result = permFeignClient.getMaskConfigByDocIdAndUserId(docId, userId);
            if (result != null && result.isSuccess() && result.getData() != null) {
                log.debug("perm回退查询成功: docId={}, userId={}", docId, userId);
                return result.getData();
            }
            log.debug("perm回退查询无结果: docId={}, userId={}, result={}",
                    docId, userId, result != null ? result.getCode() : "null");
        } catch (Exception e) {
            log.warn("perm回退查询异常: docId={}, userId={}, error={}",
                    docId, userId, e.getMessage());
        }
        return null;
    }

    /**
     * 清理票据关联的文件缓存及阅读端缓存的票据权限上下文
     */
    private void cleanupFileCache(String ticketId) {
        try {
            // The context bean is optional and lazily injected, so this field is null when no such
            // bean exists.
            if (permFileAccessInterface != null) {
                permFileAccessInterface.evictTicket(ticketId);
            }
            String fileCacheKey = "reader:file_cache:" + ticketId;
            redisTemplate.delete(fileCacheKey);
            log.debug("清理文件缓存: ticketId={}", ticketId);
        } catch (Exception e) {
            // Failures are logged and swallowed so the caller's own outcome, such as throwing
            // TICKET_EXPIRED, is not replaced by a cache error; if evictTicket throws, the Redis
            // delete above is skipped.
            log.warn("清理文件缓存失败: ticketId={}, error={}", ticketId, e.getMessage());
        }
    }
}
