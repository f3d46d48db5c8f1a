package com.weldanex.reader.service;

import com.weldanex.reader.model.shade.Shade;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 文件访问权限控制器。
 *
 * <p>方法均返回默认值，实际权限控制由 {@link FileAccessInterface} 的实现类完成：
 * <ul>
 *   <li>checkReaderPermission - 始终返回 true</li>
 *   <li>getShadeList - 始终返回 null（不遮罩）</li>
 *   <li>getPermissionList - 始终返回原列表（不过滤）</li>
 * </ul>
 */
@Component
public class ReaderControl {

    private static final Logger log = LoggerFactory.getLogger(ReaderControl.class);

    private static final String PDF_DOC_TYPE = "pdf";
    private static final String OFD_DOC_TYPE = "ofd";

    /**
     * 获取文件流。
     *
     * <p>实际文件IO操作通过 {@link FileAccessInterface#openFileStream(String, String)} 完成。
     *
     * @param fileId  文件ID
     * @param data    附加数据
     * @return 始终返回 null
     */
    public InputStream getFileStream(String fileId, Map<String, Object> data) throws Exception {
        log.info("Reading file: {}", fileId);
        return null;
    }

    /**
     * 权限验证。
     *
     * <p>实际权限校验由 {@link FileAccessInterface#onReadFile(String, String, String)} 完成，
     * 该方法始终返回 true。
     *
     * @param filePartName  文件分部名称
     * @param fileFullName  文件路径
     * @return true（始终允许）
     */
    public boolean checkReaderPermission(String filePartName, String fileFullName) {
        return true;
    }

    /**
     * 添加操作日志（空实现）。
     *
     * @param userId      操作者ID
     * @param fileId      文件ID
     * @param pageNumber  页码
     * @param data        附加数据
     */
    public void saveLog(String userId, String fileId, String pageNumber, Map<String, Object> data) {
    }

    /**
     * 获取标签遮罩列表。
     *
     * <p>实际标签遮罩由 {@link FileAccessInterface#getShadeList(String, java.util.Set, int)} 完成，
     * 该方法始终返回 null（不遮罩）。
     *
     * @param fileFullName  文件路径
     * @param tagNameList   标签名称列表
     * @param docIndex      文档序号
     * @return null（不遮罩任何标签）
     */
    public List<Shade> getShadeList(String fileFullName, Set<String> tagNameList, int docIndex) {
        return null;
    }

    /**
     * 保存文件（空实现）。
     *
     * @param fileInputStream 文件流
     * @param fileFullName    文件路径
     * @param isSign          是否已签章
     */
    public void saveFile(InputStream fileInputStream, String fileFullName, boolean isSign) {
    }

    /**
     * 获取有权限页面 list。
     *
     * <p>实际页面权限过滤由 {@link FileAccessInterface#getPermissionList(String, List, int)} 完成，
     * 该方法始终返回原列表（不过滤）。
     *
     * @param fileFullName  文件路径
     * @param pageIndexList 申请的页码
     * @param docIndex      文档序号
     * @return 原列表 pageIndexList
     */
    public List<Integer> getPermissionList(String fileFullName, List<Integer> pageIndexList, int docIndex) {
        return pageIndexList;
    }

    /**
     * 区域遮罩，需要遮挡的区域。
     *
     * <p>实际区域遮罩由 {@link FileAccessInterface#getShadeAreaList(String, Integer)} 完成，
     * 该方法始终返回 null（不遮罩任何区域）。
     *
     * @param cacheFileName  缓存文件名称
     * @param docIndex       文档序号
     * @return null（不遮罩任何区域）
     */
    public List<Shade> getShadeAreaList(String cacheFileName, Integer docIndex) {
        return null;
    }

    /**
     * OFD文档关键字的遮罩（全文检索）。
     *
     * <p>实际关键字遮罩由 {@link FileAccessInterface#getShadeKeyWordList(String, Integer)} 完成，
     * 该方法始终返回 null（不遮罩）。
     *
     * @param cacheFileName  缓存文件名称
     * @param docIndex       文档序号
     * @return null（不遮罩任何关键字）
     */
    public List<Shade> getShadeKeyWordList(String cacheFileName, Integer docIndex) {
        return null;
    }

}
