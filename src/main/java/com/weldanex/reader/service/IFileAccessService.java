package com.weldanex.reader.service;

import com.weldanex.api.dto.FileAccessTicket;

import java.io.InputStream;

/**
 * 文件访问服务接口
 * <p>
 * 提供通过票据获取文件流的能力。
 * </p>
 *
 */
public interface IFileAccessService {

    /**
     * 通过票据获取文件流（核心方法）
     *
     * @param ticket 已校验的票据信息
     * @return 文件输入流
     */
    InputStream getFileStream(FileAccessTicket ticket);

    /**
     * 通过票据获取文件字节数组
     *
     * @param ticket 已校验的票据信息
     * @return 文件字节数组
     */
    byte[] getFileBytes(FileAccessTicket ticket);

    /**
     * 根据docId获取文件存储路径
     *
     * @param docId 文档ID
     * @return 存储key或存储路径
     */
    String getFileStoreKey(String docId);

    /**
     * 缓存文件信息
     *
     * @param ticketId     票据ID
     * @param fileStoreKey 存储路径
     * @param encryptKey   文件加密密钥
     */
    void cacheFileInfo(String ticketId, String fileStoreKey, String encryptKey);

    /**
     * 获取缓存的文件信息
     *
     * @param ticketId 票据ID
     * @return 缓存的文件信息
     */
    CachedFileInfo getCachedFileInfo(String ticketId);

    /**
     * 清除文件缓存
     *
     * @param ticketId 票据ID
     */
    void evictFileCache(String ticketId);

    /**
     * 缓存的文件信息（不含文件内容）
     */
    class CachedFileInfo {
        private String fileStoreKey;
        private String encryptKey;
        private long cachedAt;

        public CachedFileInfo(String fileStoreKey, String encryptKey, long cachedAt) {
            this.fileStoreKey = fileStoreKey;
            this.encryptKey = encryptKey;
            this.cachedAt = cachedAt;
        }

        public String getFileStoreKey() { return fileStoreKey; }
        public String getEncryptKey() { return encryptKey; }
        public long getCachedAt() { return cachedAt; }
    }
}
