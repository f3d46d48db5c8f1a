/*
 * Serves file access only through ticket identifiers, which are names starting with "TKT".
 * openFileStream validates the ticket, passes it to the permission bean when one is present, and
 * reads content from fileAccessService. Names without the prefix get a null stream, and
 * openFilePath always returns null. The other callbacks are permissive: reads and saves are
 * allowed, page lists are returned as given, shade lookups return null and saveFile stores
 * nothing. All three collaborators are optional injections and may be absent.
 */
package com.weldanex.reader.service;

import com.weldanex.api.dto.FileAccessTicket;
import com.weldanex.reader.constants.FileType;
import com.weldanex.reader.model.shade.Shade;

import java.io.InputStream;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service("defaultFileAccessInterface")
public class FileAccessInterfaceImpl implements FileAccessInterface {

    private static final Logger log = LoggerFactory.getLogger(FileAccessInterfaceImpl.class);

    @Autowired(required = false)
    private ITicketService ticketService;

    @Autowired(required = false)
    private IFileAccessService fileAccessService;

    @Autowired(required = false)
    @Lazy
    private PermFileAccessInterfaceImpl permFileAccessInterface;

    @Override
    public FileType getFileType(String fileFullName, String cookie) {
        // Both branches return INPUT_STREAM, so callers are always sent down the stream route.
        if (isTicket(fileFullName)) {
            return FileType.INPUT_STREAM;
        }
        return FileType.INPUT_STREAM;
    }

    /**
     * 打开文件流（核心方法）
     * <p>
     * 如果 fileFullName 是票据ID（TKT前缀），则：
     * 1. 校验票据并获取票据信息
     * 2. 从存储中获取文件（绝不返回物理路径）
     * 3. 返回 InputStream
     * </p>
     * <p>
     * 对于非票据请求（兼容旧模式），返回 null
     * </p>
     */
    @Override
    public InputStream openFileStream(String fileFullName, String cookie) {
        // A null name fails isTicket and also yields null.
        if (isTicket(fileFullName)) {
            return openFileStreamByTicket(fileFullName);
        }

        // 兼容旧模式：直接拒绝通过fileFullName直接访问的方式
        // 所有文件访问必须通过Ticket模式
        return null;
    }

    /**
     * 打开文件路径
     * <p>
     * 安全约束：禁止返回物理文件路径，统一返回 null
     * </p>
     */
    @Override
    public String openFilePath(String fileFullName, String cookie) {
        // 安全约束：绝不返回物理路径
        return null;
    }

    /**
     * 获取文档唯一标识
     */
    @Override
    public String getFileID(String fileFullName, String cookie) {
        if (isTicket(fileFullName)) {
            try {
                // Any exception here, including one from an absent ticketService, is caught below.
                FileAccessTicket ticket = ticketService.getTicket(fileFullName);
                return ticket.getDocId();
            } catch (Exception e) {
                log.warn("通过票据获取文件ID失败: ticketId={}", fileFullName, e);
                // A fresh random UUID is returned on each call, so repeated failures never yield a
                // stable ID.
                return UUID.randomUUID().toString();
            }
        }
        return UUID.randomUUID().toString();
    }

    @Override
    public String getSecureCode() {
        return null;
    }

    /**
     * 文件读取回调
     * <p>
     * 始终允许读取。
     * </p>
     */
    @Override
    public boolean onReadFile(String filePartName, String fileFullName, String cookie) {
        return true;
    }

    @Override
    public List<Integer> getPermissionList(String fileFullName, List<Integer> pageIndexList, int docIndex) {
        // Every requested page is permitted; a null list comes back as null.
        return pageIndexList;
    }

    @Override
    public List<Shade> getShadeList(String fileFullName, Set<String> tagNameList, int docIndex) {
        // This returns null rather than an empty list, and so do the two shade methods below.
        return null;
    }

    @Override
    public boolean onSaveFile(String filePartName, String fileFullName, String cookie) {
        return true;
    }

    @Override
    public void saveFile(InputStream fileInputStream, String fileFullName, boolean isSign) {
        // 不保存文件到本地磁盘
    }

    @Override
    public List<Shade> getShadeAreaList(String cacheFileName, Integer docIndex) {
        return null;
    }

    @Override
    public List<Shade> getShadeKeyWordList(String cacheFileName, Integer docIndex) {
        return null;
    }

    // ==================== private ====================

    private boolean isTicket(String fileFullName) {
        // The check is case-sensitive: "TKT42" is a ticket, "tkt42" is not.
        return fileFullName != null && fileFullName.startsWith("TKT");
    }

    /**
     * 通过票据获取文件流
     * <p>
     * 流程：
     * 1. 校验票据有效性
     * 2. 缓存票据权限上下文
     * 3. 从存储获取文件流
     * 4. 返回InputStream（绝不返回物理路径）
     * </p>
     */
    private InputStream openFileStreamByTicket(String ticketId) {
        try {
            // 1. 验证票据并获取票据信息
            FileAccessTicket ticket = ticketService.validateAndGetTicket(ticketId);

            // 2. 缓存票据权限上下文（供 PermFileAccessInterfaceImpl 使用）
            if (permFileAccessInterface != null) {
                // The context is cached after validation but before the stream is fetched, so it
                // stays cached even if the fetch fails.
                permFileAccessInterface.cacheTicketPermContext(ticket);
            }

            // 3. 通过文件访问服务获取文件流
            InputStream stream = fileAccessService.getFileStream(ticket);

            // Turning a null stream into an exception means openFileStream returns null only for
            // non-ticket names.
            if (stream == null) {
                throw new RuntimeException("通过票据获取文件流失败: ticketId=" + ticketId);
            }

            log.info("票据文件流获取成功: ticketId={}, docId={}", ticketId, ticket.getDocId());
            return stream;

        } catch (RuntimeException e) {
            // Runtime exceptions, including the one thrown above, pass through unchanged and
            // unlogged here.
            throw e;
        } catch (Exception e) {
            log.error("票据文件流获取异常: ticketId={}", ticketId, e);
            // Checked exceptions are wrapped with their message only. The cause is not attached,
            // so the stack trace appears only in the log line above.
            throw new RuntimeException("文件获取失败: " + e.getMessage());
        }
    }
}
