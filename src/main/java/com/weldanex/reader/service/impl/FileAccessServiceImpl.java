/*
 * Resolves a document's storage key and decryption key, then downloads the file through
 * StorageService as a stream or a byte array. Each key is taken from the FileAccessTicket first,
 * and otherwise from a Redis JSON entry under "reader:file_cache:<ticketId>" that cacheFileInfo
 * writes. Values found in the cache are copied back into the ticket. The cache entry lives as long
 * as the remaining TTL of "reader:ticket:<ticketId>", or 15 minutes when that TTL is not positive.
 * Failures are raised as BizException with DOC_NOT_FOUND or STORAGE_DOWNLOAD_FAILED.
 */
package com.weldanex.reader.service.impl;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.weldanex.api.dto.FileAccessTicket;
import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;
import com.weldanex.reader.service.IFileAccessService;
import com.weldanex.storage.core.StorageService;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

/**
 * 文件访问服务实现
 *
 * 通过 StorageService 读取文件流
 * fileStoreKey 和 fileEncryptKey 从 Redis 缓存或 FileAccessTicket 中获取
 */
@Service
public class FileAccessServiceImpl implements IFileAccessService {

    private static final Logger log = LoggerFactory.getLogger(FileAccessServiceImpl.class);

    private final StorageService storageService;
    private final StringRedisTemplate redisTemplate;

    public FileAccessServiceImpl(StorageService storageService,
                                  StringRedisTemplate redisTemplate) {
        this.storageService = storageService;
        this.redisTemplate = redisTemplate;
    }

    @Override
    public InputStream getFileStream(FileAccessTicket ticket) {
        // The store key is resolved first; on a cache hit it also fills the ticket's encrypt key,
        // so the next call usually finds that key on the ticket without a second Redis read.
        String fileStoreKey = resolveFileStoreKey(ticket);
        String encryptKey = resolveEncryptKey(ticket);

        // resolveFileStoreKey throws when nothing is found, but a cached store key can still be an
        // empty string, which this check rejects.
        if (fileStoreKey == null || fileStoreKey.isEmpty()) {
            throw new BizException(ErrorCode.DOC_NOT_FOUND,
                    "文件存储信息缺失: " + ticket.getDocId());
        }

        try {
            // encryptKey can be null here, meaning a download without a key is attempted.
            InputStream stream = storageService.download(fileStoreKey, encryptKey);
            if (stream == null) {
                throw new BizException(ErrorCode.DOC_NOT_FOUND,
                        "文件不存在: " + ticket.getDocId());
            }
            log.info("获取文件流成功: docId={}, storeKey={}", ticket.getDocId(), fileStoreKey);
            return stream;
        } catch (BizException e) {
            // Rethrown unchanged so the DOC_NOT_FOUND above is not rewrapped as a download
            // failure.
            throw e;
        } catch (Exception e) {
            log.error("获取文件流失败: docId={}, storeKey={}", ticket.getDocId(), fileStoreKey, e);
            throw new BizException(ErrorCode.STORAGE_DOWNLOAD_FAILED,
                    "文件下载失败: " + e.getMessage());
        }
    }

    @Override
    public byte[] getFileBytes(FileAccessTicket ticket) {
        // try-with-resources closes the downloaded stream even when reading fails; resolution
        // errors pass through as-is, and read errors become STORAGE_DOWNLOAD_FAILED.
        try (InputStream stream = getFileStream(ticket)) {
            // 读取流到字节数组
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = stream.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
            return baos.toByteArray();
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            log.error("读取文件字节失败: docId={}", ticket.getDocId(), e);
            throw new BizException(ErrorCode.STORAGE_DOWNLOAD_FAILED, "文件读取失败");
        }
    }

    /**
     * Always throws: store keys are looked up only through the ticket or the ticket-keyed cache,
     * never by docId.
     */
    @Override
    public String getFileStoreKey(String docId) {
        // 当前实现中，fileStoreKey 由调用方在 Ticket 中传递
        throw new BizException(ErrorCode.DOC_NOT_FOUND,
                "文件存储路径需通过票据传递: " + docId);
    }

    @Override
    public void cacheFileInfo(String ticketId, String fileStoreKey, String encryptKey) {
        String cacheKey = "reader:file_cache:" + ticketId;
        JSONObject cacheObj = new JSONObject();
        cacheObj.put("fileStoreKey", fileStoreKey);
        cacheObj.put("encryptKey", encryptKey);
        // cachedAt is the write time in epoch milliseconds.
        cacheObj.put("cachedAt", System.currentTimeMillis());

        // 缓存过期时间与票据一致，票据无有效过期时间时默认15分钟
        String ticketRedisKey = "reader:ticket:" + ticketId;
        // In Redis, a TTL of -1 means no expiry and -2 means the key is missing, so both fall back
        // to 900 seconds; a ticket with 300 seconds left gives the cache entry 300 seconds.
        Long ticketTtl = redisTemplate.getExpire(ticketRedisKey, TimeUnit.SECONDS);
        long cacheTtl = (ticketTtl != null && ticketTtl > 0) ? ticketTtl : 15 * 60L;

        redisTemplate.opsForValue().set(cacheKey, cacheObj.toJSONString(),
                cacheTtl, TimeUnit.SECONDS);
        log.debug("文件信息缓存成功: ticketId={}, ttl={}s", ticketId, cacheTtl);
    }

    @Override
    public CachedFileInfo getCachedFileInfo(String ticketId) {
        String cacheKey = "reader:file_cache:" + ticketId;
        String cachedJson = redisTemplate.opsForValue().get(cacheKey);
        // A missing key and an unparseable entry both return null, so callers treat a corrupt
        // entry as absent.
        if (cachedJson == null || cachedJson.isEmpty()) {
            return null;
        }
        try {
            JSONObject obj = JSON.parseObject(cachedJson);
            // getLongValue yields 0 when cachedAt is absent instead of failing.
            return new CachedFileInfo(
                    obj.getString("fileStoreKey"),
                    obj.getString("encryptKey"),
                    obj.getLongValue("cachedAt")
            );
        } catch (Exception e) {
            log.warn("解析缓存文件信息失败: ticketId={}", ticketId, e);
            return null;
        }
    }

    @Override
    public void evictFileCache(String ticketId) {
        String cacheKey = "reader:file_cache:" + ticketId;
        // Deleting a key that does not exist is a no-op in Redis.
        redisTemplate.delete(cacheKey);
        log.debug("文件缓存已清除: ticketId={}", ticketId);
    }

    /**
     * 从票据或缓存中解析文件存储路径
     */
    private String resolveFileStoreKey(FileAccessTicket ticket) {
        // 优先从票据自身获取
        if (ticket.getFileStoreKey() != null && !ticket.getFileStoreKey().isEmpty()) {
            return ticket.getFileStoreKey();
        }
        // 其次从 Redis 缓存获取
        CachedFileInfo cached = getCachedFileInfo(ticket.getTicketId());
        // Only a non-null store key counts as a hit; the encrypt key is copied to the ticket even
        // when it is null.
        if (cached != null && cached.getFileStoreKey() != null) {
            // 回填到票据对象
            ticket.setFileStoreKey(cached.getFileStoreKey());
            ticket.setFileEncryptKey(cached.getEncryptKey());
            return cached.getFileStoreKey();
        }
        throw new BizException(ErrorCode.DOC_NOT_FOUND,
                "文件存储路径未找到，请通过/document/prepare接口获取: docId=" + ticket.getDocId());
    }

    /**
     * 从票据或缓存中解析加密密钥
     */
    private String resolveEncryptKey(FileAccessTicket ticket) {
        if (ticket.getFileEncryptKey() != null && !ticket.getFileEncryptKey().isEmpty()) {
            return ticket.getFileEncryptKey();
        }
        // This reads the cache again when the store-key step found no encrypt key, or when the
        // ticket already carried its store key.
        CachedFileInfo cached = getCachedFileInfo(ticket.getTicketId());
        if (cached != null && cached.getEncryptKey() != null) {
            ticket.setFileEncryptKey(cached.getEncryptKey());
            return cached.getEncryptKey();
        }
        // 加密密钥可能为空（未加密文件），不抛异常
        log.warn("文件加密密钥缺失，尝试无密钥下载: docId={}", ticket.getDocId());
        // Returning null instead of throwing lets getFileStream try the download without a key.
        return null;
    }
}
