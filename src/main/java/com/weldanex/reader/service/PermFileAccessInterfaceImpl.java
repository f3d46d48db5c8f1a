/*
 * Wraps a default FileAccessInterface so that reading a document first passes a permission check,
 * and the cached result of that check then drives page filtering and mask shades. onReadFile is
 * the entry point. Names starting with TKT are checked against a ticket cache or the ticket
 * service. Other names are sent, with the cookie's user id, to the permission-center client; an
 * allow stores a PermContext, a deny removes it, and an unusable result or exception falls back to
 * the default implementation. The later page and shade calls read that stored mask config through
 * findMaskConfig, which matches a document name only for the user set by the same thread's last
 * onReadFile. File IO, saving and ids go straight to the default implementation, and both
 * ConcurrentHashMaps are shared by every request this bean serves.
 */
package com.weldanex.reader.service;

import com.weldanex.api.client.PermFeignClient;
import com.weldanex.api.dto.DocMaskConfigDTO;
import com.weldanex.api.dto.FileAccessTicket;
import com.weldanex.api.dto.PermEvaluateRequest;
import com.weldanex.api.dto.PermEvaluateVO;
import com.weldanex.common.result.Result;
import com.weldanex.reader.constants.Constants;
import com.weldanex.reader.constants.FileType;
import com.weldanex.reader.model.cache.OFDCache;
import com.weldanex.reader.model.shade.Shade;
import com.weldanex.reader.model.shade.ShadeMode;
import com.weldanex.reader.service.impl.TicketServiceImpl;
import com.weldanex.reader.util.EHcacheUtil;
import com.weldanex.reader.util.UidUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

/**
 * 基于权限中心的 FileAccessInterface 装饰实现。
 *
 * <p>核心设计：装饰器模式，委托给默认实现处理文件 IO，
 * 在权限校验、动态遮罩、水印配置、缓存等增强能力上自主实现。
 *
 * <p>生命周期：
 * <ol>
 *   <li>{@code @Primary} 标注使本实现成为 Spring 上下文中 FileAccessInterface 的首选</li>
 *   <li>接收请求时，{@link #onReadFile} 校验票据或调用权限中心 RPC 验证用户/文档权限</li>
 *   <li>权限通过后，调用 {@link #cachePermContext} 缓存上下文；无法判定时委托默认实现验证</li>
 *   <li>各方法通过缓存的上下文进行增强</li>
 * </ol>
 *
 * @see FileAccessInterface
 */
@Primary
@Service
public class PermFileAccessInterfaceImpl implements FileAccessInterface {

    private static final Logger log = LoggerFactory.getLogger(PermFileAccessInterfaceImpl.class);

    /** 权限中心 Feign 客户端 */
    private final PermFeignClient permFeignClient;
    /**
     * Field-injected, unlike the two constructor-injected fields, so it is set only after
     * construction; onReadFileByTicket is its only user here, asking it for tickets not found in
     * ticketCache.
     */
    @Autowired
    private TicketServiceImpl ticketService;

    /** 默认文件访问实现，作为委托底层 */
    private final FileAccessInterface defaultFileAccessInterface;

    /**
     * 权限上下文缓存，Key = "docId:userId"（票据另有 "ticketId:userId"），Value = 包含脱敏配置的上下文
     * 存储权限校验通过后的脱敏配置，供 getPermissionList、getShadeList、getWatermarkConfig 等方法使用。
     *
     * <p>写入时机：onReadFile 校验通过或缓存票据时写入；权限被拒、票据撤销或过期时移除。
     */
    private final Map<String, PermContext > permContextCache = new ConcurrentHashMap<>();

    /**
     * 票据缓存，Key = ticketId，Value = FileAccessTicket（包含完整的脱敏配置）
     *
     * <p>用途：
     * <ul>
     *   <li>验证票据权限时，避免重复调用票据服务</li>
     *   <li>返回票据中的遮罩配置（关键字、区域、OFD自定义标签等）</li>
     *   <li>返回票据中的可见页码列表，用于页码过滤</li>
     * </ul>
     *
     * <p>缓存来源：调用 cacheTicketPermContext 时写入。
     */
    private final Map<String, FileAccessTicket> ticketCache = new ConcurrentHashMap<>();

    /** 当前请求的用户（onReadFile 从 cookie 解析），按文档路径查找脱敏配置时只取该用户的上下文 */
    private final ThreadLocal<String> currentUserId = new ThreadLocal<>();

    public PermFileAccessInterfaceImpl(
            PermFeignClient permFeignClient,
            @Qualifier("defaultFileAccessInterface") FileAccessInterface defaultFileAccessInterface) {
        this.permFeignClient = permFeignClient;
        this.defaultFileAccessInterface = defaultFileAccessInterface;
    }

    /**
     * 缓存票据及其权限上下文。
     *
     * <p>票据携带完整的脱敏配置信息（关键字、区域、OFD自定义标签等），
     * 无需再调用 RPC 查询。
     *
     * @param ticket 文件访问票据（包含完整的脱敏配置）
     */
    public void cacheTicketPermContext(FileAccessTicket ticket) {
        // A null ticket is ignored: nothing is swept, cached or logged.
        if (ticket == null) {
            return;
        }

        // 移除已过期的票据及其上下文，缓存不随票据无限增长
        ticketCache.values().stream().filter(FileAccessTicket::isExpired)
                .map(FileAccessTicket::getTicketId).collect(Collectors.toList()).forEach(this::evictTicket);
        // 缓存票据本身，供 getPermissionList、getShadeList、getWatermarkConfig 使用
        ticketCache.put(ticket.getTicketId(), ticket);

        // 从票据中构造 DocMaskConfigDTO，避免额外的 RPC 调用
        DocMaskConfigDTO maskConfig = buildMaskConfigFromTicket(ticket);

        // One context object is stored under two keys, so evictTicket's removeIf on the map's
        // values drops both entries together.
        PermContext ctx = new PermContext();
        ctx.docId = ticket.getDocId();
        ctx.userId = ticket.getUserId();
        ctx.maskConfig = maskConfig;
        ctx.ticketId = ticket.getTicketId();
        // Overwrites any context the permission center stored for the same document and user;
        // because this one carries a ticketId, evictTicket will later remove it as well.
        permContextCache.put(buildCacheKey(ticket.getDocId(), ticket.getUserId()), ctx);

        // 额外缓存一份按 ticketId:userId 的索引
        permContextCache.put(buildCacheKey(ticket.getTicketId(), ticket.getUserId()), ctx);

        log.info("缓存票据权限上下文: ticketId={}, docId={}, userId={}, hasMaskConfig={}",
                ticket.getTicketId(), ticket.getDocId(), ticket.getUserId(), maskConfig != null);
    }

    /**
     * 根据票据信息构造脱敏配置对象。
     */
    private DocMaskConfigDTO buildMaskConfigFromTicket(FileAccessTicket ticket) {
        // A fresh DTO is built on every call, so setting a field on the returned object never
        // changes the cached ticket; findMaskConfig relies on this for ticket names.
        DocMaskConfigDTO maskConfig = new DocMaskConfigDTO();
        // 水印配置
        maskConfig.setWatermarkEnabled(ticket.getWatermarkEnabled());
        maskConfig.setWatermarkText(ticket.getWatermarkText());
        maskConfig.setWatermarkOpacity(ticket.getWatermarkOpacity());
        maskConfig.setWatermarkFontSize(ticket.getWatermarkFontSize());
        maskConfig.setWatermarkRotation(ticket.getWatermarkRotation());
        // 打印配置
        maskConfig.setPrintEnabled(ticket.getCanPrint());
        // 关键字遮罩
        maskConfig.setKeywordMaskEnabled(ticket.getKeywordMaskEnabled());
        maskConfig.setKeywordList(ticket.getKeywordList());
        // OFD区域遮罩
        maskConfig.setOfdAreaMaskEnabled(ticket.getOfdAreaMaskEnabled());
        maskConfig.setOfdAreaList(ticket.getOfdAreaList());
        // OFD自定义标签遮罩
        maskConfig.setOfdCustomTagMaskEnabled(ticket.getOfdCustomTagMaskEnabled());
        maskConfig.setOfdCustomTagList(ticket.getOfdCustomTagList());
        // 可见页码配置
        maskConfig.setVisiblePages(ticket.getVisiblePages());
        return maskConfig;
    }

    // ==================== 委托给默认实现的API ====================

    /**
     * 获取文件类型。
     *
     * <p>委托给默认实现。
     */
    @Override
    public FileType getFileType(String fileFullName, String cookie) {
        return defaultFileAccessInterface.getFileType(fileFullName, cookie);
    }

    /**
     * No permission check happens here; gating reads is left to onReadFile.
     */
    @Override
    public InputStream openFileStream(String fileFullName, String cookie) {
        return defaultFileAccessInterface.openFileStream(fileFullName, cookie);
    }

    @Override
    public String openFilePath(String fileFullName, String cookie) {
        return defaultFileAccessInterface.openFilePath(fileFullName, cookie);
    }

    /**
     * 获取指定文件的唯一标识。
     *
     * <p>委托给默认实现。
     */
    @Override
    public String getFileID(String fileFullName, String cookie) {
        return defaultFileAccessInterface.getFileID(fileFullName, cookie);
    }

    /**
     * 获取安全码。
     *
     * <p>委托给默认实现：无参数，无法获取文档上下文。
     */
    @Override
    @Deprecated
    public String getSecureCode() {
        return defaultFileAccessInterface.getSecureCode();
    }

    // ==================== 增强API（使用权限中心数据）====================

    /**
     * 读取文件权限验证。
     *
     * <p>核心方法，作用：
     * <ol>
     *   <li>识别是否为票据访问路径（以 TKT 开头），是则按票据校验</li>
     *   <li>权限中心 RPC 验证用户/文档权限</li>
     *   <li>权限通过后缓存上下文（脱敏配置），供后续方法增强使用</li>
     *   <li>无法通过权限中心判定时，委托给默认实现验证</li>
     * </ol>
     *
     * @param filePartName   文件分部名称
     * @param fileFullName   文件路径（票据ID、文档路径）
     * @param cookie         用户会话标识
     * @return true-允许读取，false-拒绝读取
     */
    @Override
    public boolean onReadFile(String filePartName, String fileFullName, String cookie) {
        // 从 cookie 中解析 userId，记为当前请求的用户
        String userId = resolveUserIdFromCookie(cookie);
        // Set on every call, ticket reads included, and not cleared in this class, so the thread
        // keeps this user until its next onReadFile; findMaskConfig reads it to pick the matching
        // document context.
        currentUserId.set(userId);
        // 路径1：票据访问（以 TKT 开头）
        if (isTicket(fileFullName)) {
            // Ticket reads return here without consulting the permission center or the default
            // implementation.
            return onReadFileByTicket(fileFullName);
        }

        // 路径2：直接文档路径
        // 从 fileFullName 中解析 docId
        String docId = resolveDocIdFromFileFullName(fileFullName);

        // 调用权限中心验证权限与遮罩配置
        if (userId != null && docId != null) {
            try {
                // The request always asks about the DOC_VIEW action for this user and document.
                PermEvaluateRequest request = new PermEvaluateRequest();
                request.setUserId(userId);
                request.setDocId(docId);
                request.setAction("DOC_VIEW");

                // Any exception from the remote call, such as a connection or decoding failure,
                // lands in the catch below and then falls through to the default implementation.
                Result<PermEvaluateVO> result = permFeignClient.evaluatePermission(request);
                // Only a successful result that has data decides the outcome; a null result, a
                // failure flag or null data also falls through to the default implementation.
                if (result != null && result.isSuccess() && result.getData() != null) {
                    PermEvaluateVO evaluateVO = result.getData();
                    // A null allowed flag counts as a denial.
                    if (Boolean.TRUE.equals(evaluateVO.getAllowed())) {
                        // 缓存权限上下文（含脱敏配置）
                        cachePermContext(docId, userId, evaluateVO.getMaskConfig(), evaluateVO.getVisiblePages());
                        return true;
                    }
                    log.warn("权限验票拒绝: userId={}, docId={}, reason={}", userId, docId, evaluateVO.getDenyReason());
                    // 权限已撤销：移除此前缓存的上下文
                    permContextCache.remove(buildCacheKey(docId, userId));
                    return false;
                }
            } catch (Exception e) {
                // 权限服务调用失败，降级为委托默认实现验证
                log.error("调用权限服务验票异常，降级为默认行为: userId={}, docId={}", userId, docId, e);
            }
        }

        // userId 或 docId 为空、权限服务无有效结果或调用失败时，委托默认实现验证
        return defaultFileAccessInterface.onReadFile(filePartName, fileFullName, cookie);
    }

    /**
     * 票据访问权限校验。
     * @param ticketId 票据ID
     * @return true-验证通过，false-验证失败
     */
    private boolean onReadFileByTicket(String ticketId) {
        // 先尝试从缓存获取票据信息
        FileAccessTicket cachedTicket = ticketCache.get(ticketId);
        // A cached, unexpired ticket passes without a service call. An expired cached ticket falls
        // through and is fetched again, so the service has the final word on it.
        if (cachedTicket != null && !cachedTicket.isExpired()) {
            log.debug("票据读取权限验证通过(缓存): ticketId={}", ticketId);
            return true;
        }

        // 缓存未命中，调用票据服务校验（含过期检查）
        try {
            FileAccessTicket ticket = ticketService.getTicket(ticketId);
            // A missing ticket is denied without touching either cache.
            if (ticket == null) {
                log.warn("票据读取权限验证失败-票据未找到: ticketId={}", ticketId);
                return false;
            }
            if (ticket.isExpired()) {
                // Clears both the ticket and its two context entries before denying.
                evictTicket(ticketId);
                log.warn("票据读取权限验证失败-票据已过期: ticketId={}", ticketId);
                return false;
            }

            // 缓存票据上下文，供后续方法使用
            cacheTicketPermContext(ticket);
            return true;
        } catch (Exception e) {
            // Every failure of the lookup or caching step denies the read and evicts the ticket,
            // so a later request has to fetch it again.
            log.error("票据读取权限验证异常: ticketId={}", ticketId, e);
            // 票据已撤销或过期：移除缓存的票据及其上下文
            evictTicket(ticketId);
            return false;
        }
    }

    /**
     * 获取有权限的页码列表。
     *
     * <p>过滤逻辑：permPageIndexList = pageIndexList 与可见页码的交集
     *
     * <p>实现策略：
     * <ol>
     *   <li>如果 fileFullName 是票据ID，从票据缓存中查找脱敏配置
     *   <li>否则从权限上下文缓存中查找脱敏配置
     *   <li>使用 maskConfig.getVisiblePages() 过滤可见页码
     *   <li>visiblePages 为 "[]" 时，返回空列表
     * </ol>
     *
     * @param fileFullName   文件路径
     * @param pageIndexList  申请的页码列表
     * @param docIndex       文档序号
     * @return 允许访问的页码列表（可能为子集）
     */
    @Override
    public List<Integer> getPermissionList(String fileFullName, List<Integer> pageIndexList, int docIndex) {
        // 尝试获取脱敏配置（票据优先）
        DocMaskConfigDTO maskConfig = findMaskConfig(fileFullName);

        // The check is on the raw string, so "[]" enters this branch and yields an empty list,
        // hiding every page, while null or "" defers to the default implementation. A string
        // without brackets, such as "1,3", also parses to an empty list and hides every page.
        if (maskConfig != null && maskConfig.getVisiblePages() != null
                && !maskConfig.getVisiblePages().isEmpty()) {
            // 解析可见页码列表
            List<Integer> visibleList = parseVisiblePages(maskConfig.getVisiblePages());
            // 从申请页码中过滤出可见页码
            Set<Integer> visibleSet = new HashSet<>(visibleList);
            // Keeps the request's order and duplicates; for example, visiblePages "[1,3]" with
            // requested [1,2,3,4] gives [1,3]. pageIndexList must be non-null on this branch.
            List<Integer> filtered = pageIndexList.stream()
                    .filter(visibleSet::contains)
                    .collect(Collectors.toList());
            log.debug("页码过滤: fileFullName={}, totalPages={}, visiblePages={}",
                    fileFullName, pageIndexList.size(), filtered.size());
            return filtered;
        }

        // 无缓存上下文或无页码限制，委托默认实现
        return defaultFileAccessInterface.getPermissionList(fileFullName, pageIndexList, docIndex);
    }

    /**
     * 标签遮罩，需要遮挡返回的标签list。
     *
     * <p>实现策略：
     * <ol>
     *   <li>从 fileFullName 对应的缓存中获取脱敏配置</li>
     *   <li>读取 OFD 自定义标签遮罩配置（ofdCustomTagList）</li>
     *   <li>tagNameList 不为 null 时，只保留其中包含的标签</li>
     *   <li>将标签转换为 Shade 对象列表返回</li>
     * </ol>
     *
     * @param fileFullName   文件路径
     * @param tagNameList    请求的标签名称列表（为 null 时不过滤）
     * @param docIndex       文档序号
     * @return 需要遮挡的标签对象列表
     */
    @Override
    public List<Shade> getShadeList(String fileFullName, Set<String> tagNameList, int docIndex) {
        // 尝试获取脱敏配置
        DocMaskConfigDTO maskConfig = findMaskConfig(fileFullName);

        // Returns null rather than an empty list when nothing applies; a null enabled flag counts
        // as disabled.
        if (maskConfig == null || !Boolean.TRUE.equals(maskConfig.getOfdCustomTagMaskEnabled())) {
            // 未启用 OFD 自定义标签遮罩，不遮罩任何标签
            return null;
        }

        List<DocMaskConfigDTO.OfdCustomTagMaskItem> tagList = maskConfig.getOfdCustomTagList();
        if (tagList == null || tagList.isEmpty()) {
            // 启用但无候选列表，不遮罩任何标签
            return null;
        }

        // 将遮罩配置中的标签名称与请求的标签名称列表做交集
        List<Shade> shadeList = new ArrayList<>();
        // Ids restart at 1 on every call and rise only for tags that are kept, so they are unique
        // within one returned list only; cacheShadeDataToEhCache keys a map by them.
        long idCounter = 1;
        for (DocMaskConfigDTO.OfdCustomTagMaskItem tagItem : tagList) {
            // A null tagNameList keeps every configured tag. For example, configured tags A and B
            // with a request of {B} give one shade for B with id 1. When no tag matches, the
            // result is an empty list, not null.
            if (tagNameList != null && !tagNameList.contains(tagItem.getTagName())) {
                // 标签不在请求中，跳过
                continue;
            }
            Shade shade = new Shade();
            shade.setId(idCounter++);
            // tagMode=TAG_NAME 表示按标签名称匹配遮罩
            shade.setTagName(tagItem.getTagName());
            // Tag shades always carry "*" as content; the page index is taken from the config
            // item.
            shade.setContent("*");
            shade.setShadeMode(ShadeMode.TAG_NAME);
            shade.setDocIndex(docIndex);
            shade.setPageIndex(tagItem.getPageIndex());
            shadeList.add(shade);
        }

        log.debug("OFD自定义标引遮掩: fileFullName={}, tagCount={}", fileFullName, shadeList.size());
        return shadeList;
    }

    @Override
    public boolean onSaveFile(String filePartName, String fileFullName, String cookie) {
        return defaultFileAccessInterface.onSaveFile(filePartName, fileFullName, cookie);
    }

    @Override
    public void saveFile(InputStream fileInputStream, String fileFullName, boolean isSign) {
        defaultFileAccessInterface.saveFile(fileInputStream, fileFullName, isSign);
    }

    /**
     * 区域遮罩，需要遮挡的区域。
     *
     * <p>实现策略：
     * <ol>
     *   <li>从 cacheFileName 对应的缓存中获取脱敏配置</li>
     *   <li>读取 OFD 区域遮罩配置（ofdAreaList）</li>
     *   <li>将区域配置转换为 Shade 对象列表返回</li>
     * </ol>
     *
     * @param cacheFileName  缓存文件名称
     * @param docIndex       文档序号
     * @return 需要遮挡的区域对象列表
     */
    @Override
    public List<Shade> getShadeAreaList(String cacheFileName, Integer docIndex) {
        // 尝试获取脱敏配置
        DocMaskConfigDTO maskConfig = findMaskConfig(cacheFileName);

        // Same null-when-disabled rule as the tag shades: a missing config or a null or false area
        // flag yields null.
        if (maskConfig == null || !Boolean.TRUE.equals(maskConfig.getOfdAreaMaskEnabled())) {
            // 未启用 OFD 区域遮罩，不遮罩任何区域
            return null;
        }

        List<DocMaskConfigDTO.OfdAreaMaskItem> areaList = maskConfig.getOfdAreaList();
        if (areaList == null || areaList.isEmpty()) {
            return null;
        }

        List<Shade> shadeList = new ArrayList<>();
        // Ids are numbered per call from 1, one per configured area, in config order.
        long idCounter = 1;
        for (DocMaskConfigDTO.OfdAreaMaskItem areaItem : areaList) {
            Shade shade = new Shade();
            shade.setId(idCounter++);
            // shadeMode=BOUNDARY 表示按区域（坐标位置）遮罩
            shade.setShadeMode(ShadeMode.BOUNDARY);
            shade.setDocIndex(docIndex);
            shade.setPageIndex(areaItem.getPageIndex());
            shade.setBoundary(areaItem.getBoundary());
            // An item without a color gets the fixed string "0 0 0".
            shade.setColor(areaItem.getColor() != null ? areaItem.getColor() : "0 0 0");
            shadeList.add(shade);
        }

        log.debug("OFD区域遮掩: cacheFileName={}, areaCount={}", cacheFileName, shadeList.size());
        return shadeList;
    }

    /**
     * 关键字遮罩（全文搜索）。
     *
     * <p>实现策略：
     * <ol>
     *   <li>从 cacheFileName 对应的缓存中获取脱敏配置</li>
     *   <li>读取关键字遮罩配置（keywordList）</li>
     *   <li>例如：关键字有遮罩配置["高血压","糖尿病"]，会遮罩文档中所有的"高血压"、"糖尿病"</li>
     * </ol>
     *
     * @param cacheFileName  缓存文件名称
     * @param docIndex       文档序号
     * @return 需要遮挡的关键字对象列表
     */
    @Override
    public List<Shade> getShadeKeyWordList(String cacheFileName, Integer docIndex) {
        // 尝试获取脱敏配置
        DocMaskConfigDTO maskConfig = findMaskConfig(cacheFileName);

        // A missing config or a null or false keyword flag yields null.
        if (maskConfig == null || !Boolean.TRUE.equals(maskConfig.getKeywordMaskEnabled())) {
            // 未启用关键字遮罩，不遮罩任何关键字
            return null;
        }

        List<String> keywordList = maskConfig.getKeywordList();
        if (keywordList == null || keywordList.isEmpty()) {
            return null;
        }

        List<Shade> shadeList = new ArrayList<>();
        long idCounter = 1;
        // One shade per list entry, with no page index set, so a keyword listed twice yields two
        // shades.
        for (String keyword : keywordList) {
            Shade shade = new Shade();
            shade.setId(idCounter++);
            // 关键字模式：将 content 设为关键字内容，shadeMode 设为 KEYWORD_WORD
            shade.setContent(keyword);
            shade.setShadeMode(ShadeMode.KEYWORD_WORD);
            shade.setDocIndex(docIndex);
            shadeList.add(shade);
        }

        log.debug("关键字遮掩: cacheFileName={}, keywordCount={}", cacheFileName, shadeList.size());
        return shadeList;
    }

    // ==================== 缓存辅助方法 ====================


    /**
     * 将遮罩数据预缓存到 EHCache。
     *
     * <p>将 TAG_NAME、BOUNDARY、KEYWORD_WORD 三种模式的遮罩数据
     * 提前写入 EHCache：
     * <ul>
     *   <li>{@link OFDCache#getShadeDocKey} - TAG_NAME 模式遮罩</li>
     *   <li>{@link OFDCache#getShadeAreaKey} - BOUNDARY 模式遮罩</li>
     *   <li>SHADE_KEYWORDS_{docIndex}{uid} - KEYWORD_WORD 模式遮罩</li>
     * </ul>
     *
     * @param uid      用户标识
     * @param docIndex 文档序号
     */
    public void cacheShadeDataToEhCache(String uid, int docIndex) {
        // The uid selects the open file name and the target keys, but findMaskConfig still matches
        // document names against the calling thread's current user, so a non-ticket file resolves
        // only on a thread whose last onReadFile was for that user.
        EHcacheUtil ehcacheUtil = EHcacheUtil.getInstance();

        // 查找当前用户打开的文件路径
        String cacheFileName = (String) ehcacheUtil.get(OFDCache.getOFDFileNameKey(uid));
        // With no open file recorded for this uid, nothing is written.
        if (cacheFileName == null) {
            log.debug("缓存文件名为空，跳过遮罩数据缓存: uid={}", uid);
            return;
        }

        // 从缓存中获取遮罩配置
        DocMaskConfigDTO maskConfig = findMaskConfig(cacheFileName);
        // Stops when no config is cached; the three shade builders below repeat the same lookup
        // themselves.
        if (maskConfig == null) {
            return;
        }

        // 缓存 TAG_NAME 模式遮罩数据
        List<Shade> tagShadeList = getShadeList(cacheFileName, null, docIndex);
        // Tag shades are stored as a LinkedHashMap keyed by shade id, in config order; the
        // per-call ids are unique, so no entry is overwritten. When a list is null or empty
        // nothing is written, so an older entry under the same key stays.
        if (tagShadeList != null && !tagShadeList.isEmpty()) {
            Map<Long, Shade> shadeMap = new LinkedHashMap<>();
            for (Shade shade : tagShadeList) {
                shadeMap.put(shade.getId(), shade);
            }
            String key = OFDCache.getShadeDocKey(uid, docIndex);
            ehcacheUtil.put(key, shadeMap);
            log.debug("缓存TAG_NAME遮罩数据: uid={}, docIndex={}, count={}", uid, docIndex, shadeMap.size());
        }

        // 缓存 BOUNDARY 模式遮罩数据
        List<Shade> areaShadeList = getShadeAreaList(cacheFileName, docIndex);
        // Area shades are stored as the list itself, not as a map.
        if (areaShadeList != null && !areaShadeList.isEmpty()) {
            String key = OFDCache.getShadeAreaKey(uid, docIndex);
            ehcacheUtil.put(key, areaShadeList);
            log.debug("缓存BOUNDARY区域遮罩数据: uid={}, docIndex={}, count={}", uid, docIndex, areaShadeList.size());
        }

        // 缓存 KEYWORD_WORD 模式遮罩数据
        List<Shade> keywordShadeList = getShadeKeyWordList(cacheFileName, docIndex);
        if (keywordShadeList != null && !keywordShadeList.isEmpty()) {
            // The key is plain concatenation; with docIndex 0 and uid "u1", it is the constant
            // followed by "0u1".
            String key = Constants.SHADE_KEYWORDS + docIndex + uid;
            ehcacheUtil.put(key, keywordShadeList);
            log.debug("缓存KEYWORD关键字遮罩数据: uid={}, docIndex={}, count={}", uid, docIndex, keywordShadeList.size());
        }
    }

    /**
     * 通过 (docId, userId) 组合键查询打印权限。
     *
     * <p>优先从权限上下文缓存中获取 printEnabled 标记。
     * 缓存未命中时尝试通过票据缓存推断，再通过 RPC 查询，
     * 仍无法确定则返回 true（默认允许打印）。
     *
     * @param docId  文档ID
     * @param userId 当前用户ID
     * @return true-允许打印，false-禁止打印
     */
    public boolean isPrintEnabled(String docId, String userId) {
        // A context hit decides at once, and a null printEnabled there counts as not allowed.
        PermContext ctx = permContextCache.get(buildCacheKey(docId, userId));
        // A context whose maskConfig is null, as the permission center can store when it returns
        // neither config nor pages, moves on to the ticket scan.
        if (ctx != null && ctx.maskConfig != null) {
            return Boolean.TRUE.equals(ctx.maskConfig.getPrintEnabled());
        }

        // 尝试从票据缓存中按 docId 与 userId 查找打印权限
        for (Map.Entry<String, FileAccessTicket> entry : ticketCache.entrySet()) {
            FileAccessTicket ticket = entry.getValue();
            // The first matching ticket in the map's iteration order decides, and this scan does
            // not check expiry.
            if (ticket.getDocId().equals(docId) && Objects.equals(ticket.getUserId(), userId)) {
                return Boolean.TRUE.equals(ticket.getCanPrint());
            }
        }

        // 缓存未命中，直接通过 RPC 查询
        try {
            // Reached only when neither cache knows the pair; the result is not cached.
            Result<DocMaskConfigDTO> result = permFeignClient.getMaskConfigByDocIdAndUserId(docId, userId);
            if (result != null && result.isSuccess() && result.getData() != null) {
                return Boolean.TRUE.equals(result.getData().getPrintEnabled());
            }
        } catch (Exception e) {
            log.error("查询打印权限异常: docId={}, userId={}", docId, userId, e);
        }
        // 无法确定时默认允许打印
        return true;
    }

    /**
     * 通过 (docId, userId) 组合键查询水印配置。
     *
     * <p>优先从权限上下文缓存中获取水印配置，
     * 缓存未命中时尝试通过票据缓存推断，再通过 RPC 查询。
     *
     * @param docId  文档ID
     * @param userId 当前用户ID
     * @return 水印配置 Map，包含 useWatermark / text / fontSize / ifRotation / rotation
     */
    public Map<String, String> getWatermarkConfig(String docId, String userId) {
        // 优先从权限上下文缓存查
        DocMaskConfigDTO maskConfig = null;
        // As in isPrintEnabled, the lookup goes context, then tickets, then a remote call; a
        // context with a null maskConfig counts as a miss.
        PermContext ctx = permContextCache.get(buildCacheKey(docId, userId));
        if (ctx != null) {
            maskConfig = ctx.maskConfig;
        }

        // 缓存未命中时尝试从该用户的票据缓存查
        if (maskConfig == null) {
            for (Map.Entry<String, FileAccessTicket> entry : ticketCache.entrySet()) {
                FileAccessTicket ticket = entry.getValue();
                // The first ticket in iteration order that matches both document and user supplies
                // the config.
                if (ticket.getDocId().equals(docId) && Objects.equals(ticket.getUserId(), userId)) {
                    maskConfig = buildMaskConfigFromTicket(ticket);
                    break;
                }
            }
        }

        // 缓存未命中，尝试通过 RPC 查询脱敏配置
        if (maskConfig == null) {
            try {
                Result<DocMaskConfigDTO> result = permFeignClient.getMaskConfigByDocIdAndUserId(docId, userId);
                if (result != null && result.isSuccess() && result.getData() != null) {
                    maskConfig = result.getData();
                }
            } catch (Exception e) {
                log.error("查询水印配置异常: docId={}, userId={}", docId, userId, e);
            }
        }

        Map<String, String> watermarkCfg = new HashMap<>();
        // When watermarks are enabled, missing values get fixed defaults. For example, text
        // "Internal", fontSize null and rotation 45 give useWatermark=true, text=Internal,
        // fontSize=30, ifRotation=true, rotation=45. Opacity is not copied into the map.
        if (maskConfig != null && Boolean.TRUE.equals(maskConfig.getWatermarkEnabled())) {
            watermarkCfg.put("useWatermark", "true");
            watermarkCfg.put("text", maskConfig.getWatermarkText() != null ? maskConfig.getWatermarkText() : "");
            watermarkCfg.put("fontSize", maskConfig.getWatermarkFontSize() != null
                    ? String.valueOf(maskConfig.getWatermarkFontSize()) : "30");
            watermarkCfg.put("ifRotation", "true");
            watermarkCfg.put("rotation", maskConfig.getWatermarkRotation() != null
                    ? String.valueOf(maskConfig.getWatermarkRotation()) : "15");
        } else {
            // Disabled, null or unknown configs use the UidUtil defaults instead.
            watermarkCfg.putAll(UidUtil.getWaterMarkCfg());
        }
        return watermarkCfg;
    }

    // ==================== 私有辅助方法 ====================

    /**
     * 判断是否为票据访问路径。
     * 以 TKT 开头的文件路径，视为票据。
     *
     * @param fileFullName 文件路径
     * @return true 为票据
     */
    public boolean isTicket(String fileFullName) {
        // The prefix test is case-sensitive: "TKT123" is a ticket, "tkt123" is not, and null is
        // not.
        return fileFullName != null && fileFullName.startsWith("TKT");
    }

    /**
     * 查找脱敏配置（从票据缓存或权限上下文缓存）。
     *
     * <p>查找顺序：
     * <ol>
     *   <li>票据缓存中按 ticketId 直接匹配</li>
     *   <li>权限上下文缓存中遍历匹配（docId 等于 fileFullName 且属于当前用户，或 ticketId 等于 fileFullName）</li>
     * </ol>
     *
     * @param fileFullName 文件路径（票据ID 或 文档路径）
     * @return 脱敏配置，无缓存时返回 null
     */
    private DocMaskConfigDTO findMaskConfig(String fileFullName) {
        // 1. 票据缓存中按 ticketId 直接匹配
        if (isTicket(fileFullName)) {
            // A ticket name found in the cache wins. One that is not cached falls through to the
            // scan below, where a context with a matching ticketId can still be found.
            FileAccessTicket ticket = ticketCache.get(fileFullName);
            if (ticket != null) {
                return buildMaskConfigFromTicket(ticket);
            }
        }
        // 2. 权限上下文缓存中遍历匹配
        for (Map.Entry<String, PermContext> entry : permContextCache.entrySet()) {
            // Contexts without a mask config are skipped, so a document allowed with no config and
            // no pages finds nothing here.
            if (entry.getValue().maskConfig != null) {
                // 匹配当前用户的 docId，或 ticketId
                String docId = entry.getValue().docId;
                String ticketId = entry.getValue().ticketId;
                // A document match must belong to the thread's current user, but a ticketId match
                // ignores the user. The scan is linear over all contexts on every call.
                if (docId != null && docId.equals(fileFullName)
                        && Objects.equals(entry.getValue().userId, currentUserId.get())) {
                    return entry.getValue().maskConfig;
                }
                if (ticketId != null && ticketId.equals(fileFullName)) {
                    return entry.getValue().maskConfig;
                }
            }
        }
        // Null makes getPermissionList defer to the default implementation and makes the shade
        // builders return null.
        return null;
    }

    /**
     * 缓存权限上下文。
     *
     * @param docId         文档ID
     * @param userId        用户ID
     * @param maskConfig    权限验证通过后的脱敏配置
     * @param visiblePages  可见页码JSON字符串（可为null）
     */
    private void cachePermContext(String docId, String userId, DocMaskConfigDTO maskConfig,
                                   String visiblePages) {
        // ticketId stays null, so evictTicket never removes contexts stored from permission-center
        // results.
        PermContext ctx = new PermContext();
        ctx.docId = docId;
        ctx.userId = userId;
        ctx.maskConfig = maskConfig;
        // 如果权限评估返回了可见页码，合并到脱敏配置中
        if (visiblePages != null) {
            // A config-less allow that still limits pages gets an empty DTO, so page filtering
            // works while every mask flag stays null and is treated as disabled.
            if (ctx.maskConfig == null) {
                ctx.maskConfig = new DocMaskConfigDTO();
            }
            // Pages from the evaluation replace any pages already in the returned config.
            ctx.maskConfig.setVisiblePages(visiblePages);
        }
        // Replaces any earlier context for this document and user, including one from a ticket, so
        // that docId key loses its ticket link.
        permContextCache.put(buildCacheKey(docId, userId), ctx);
        log.debug("缓存权限上下文: docId={}, userId={}, hasMaskConfig={}, visiblePages={}",
                docId, userId, ctx.maskConfig != null, visiblePages);
    }

    /**
     * 移除票据及属于它的权限上下文（票据撤销或过期时）。
     *
     * @param ticketId 票据ID
     */
    public void evictTicket(String ticketId) {
        // ticketId must not be null, because ConcurrentHashMap rejects null keys.
        ticketCache.remove(ticketId);
        // Removing through the values view drops both the docId:userId and ticketId:userId
        // entries, which hold the same object.
        permContextCache.values().removeIf(ctx -> ticketId.equals(ctx.ticketId));
    }

    /**
     * 解析可见页码列表。
     * visiblePages 格式: "[1,2,3]"，表示可见的页码列表。
     * "[]" 表示无可见页码。
     *
     * @param json 可见页码JSON字符串
     * @return 可见页码列表
     */
    private List<Integer> parseVisiblePages(String json) {
        // An empty result here makes getPermissionList return no pages at all.
        if (json == null || json.isEmpty()) {
            return Collections.emptyList();
        }
        // 去除 [ 和 ]
        String trimmed = json.trim();
        // Input without both brackets counts as no visible pages.
        if (!trimmed.startsWith("[") || !trimmed.endsWith("]")) {
            return Collections.emptyList();
        }
        String content = trimmed.substring(1, trimmed.length() - 1).trim();
        if (content.isEmpty()) {
            return Collections.emptyList();
        }
        List<Integer> result = new ArrayList<>();
        // Entries that are not numbers are skipped with a warning: " [1, 2,x,3] " gives [1,2,3].
        // Duplicates are kept, but the caller's set collapses them.
        for (String part : content.split(",")) {
            try {
                result.add(Integer.parseInt(part.trim()));
            } catch (NumberFormatException e) {
                log.warn("解析visiblePages中的非数字值: {}", part);
            }
        }
        return result;
    }

    /**
     * 构建缓存键。
     */
    private String buildCacheKey(String docId, String userId) {
        // Plain concatenation, so a null part becomes the text "null": ("d1", null) gives
        // "d1:null".
        return docId + ":" + userId;
    }

    /**
     * 从 cookie 中解析 userId。
     *
     * <p>取以 "|" 分隔的第一段作为 userId。
     */
    private String resolveUserIdFromCookie(String cookie) {
        if (cookie == null || cookie.isEmpty()) {
            return null;
        }

        try {
            // The pipe is escaped because split takes a regex. For example, "u42|abc" gives "u42",
            // and a cookie without a pipe is returned whole.
            String[] parts = cookie.split("\\|");
            // The length check matters: "|" splits into a zero-length array, since trailing empty
            // strings are dropped. A cookie starting with "|" has an empty first part and also
            // yields null.
            if (parts.length >= 1 && !parts[0].isEmpty()) {
                return parts[0];
            }
        } catch (Exception e) {
            log.debug("解析cookie中的userId失败");
        }
        return null;
    }

    /**
     * 从 fileFullName 中解析 docId。
     *
     * <p>当前策略：直接使用 fileFullName 作为 docId。
     */
    private String resolveDocIdFromFileFullName(String fileFullName) {
        // A null or empty name gives null, which makes onReadFile skip the permission center and
        // defer to the default implementation.
        if (fileFullName == null || fileFullName.isEmpty()) {
            return null;
        }
        // 当前直接将文件路径作为 docId 传给权限中心
        return fileFullName;
    }

    // ==================== 内部类 ====================

    /**
     * 权限上下文缓存结构。
     * 存储脱敏配置、文档和用户信息。
     */
    private static class PermContext {
        /** 文档ID */
        String docId;
        /** 用户ID */
        String userId;
        /** 脱敏配置（权限验证通过后获取） */
        DocMaskConfigDTO maskConfig;
        /** 票据ID（可为null） */
        String ticketId;
    }
}
