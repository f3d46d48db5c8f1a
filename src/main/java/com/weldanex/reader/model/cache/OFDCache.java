/*
 * Builds the string keys under which per-session reader state is stored in the shared EHcacheUtil
 * cache. Each key is a fixed prefix joined with a session uid and, for per-document keys, a
 * document index. getKeysByUUID finds the entries for a session by matching a substring.
 */
package com.weldanex.reader.model.cache;

import com.weldanex.reader.constants.Constants;
import com.weldanex.reader.util.EHcacheUtil;

import java.util.List;
import java.util.stream.Collectors;

/**
 * 缓存 key 构造
 */
public class OFDCache {

    private static final String OFD_FILE_ID = "OFD_FILE_ID_";

    private static final String OFD_PERMISSION = "OFD_PERMISSION_KEY_";

    private static final String OFD_FILE_NAME = "OFD_FILE_NAME_";

    private static final String OFD_MEMORY_DATA_MAP = "OFD_MEMORY_DATA_MAP_";

    private static final String DOCUMENT_MAX_UNIT_ID = "DOCUMENT_MAX_UNIT_ID_";

    /** 文件ID 对应的临时文件（会话存活标记） */
    public static String getOFDFileIDKey(String fileID) {
        return OFD_FILE_ID + fileID;
    }

    /** DocRoot 路径与文档索引的映射 */
    public static String getOFDPermissionKey(String uid) {
        return OFD_PERMISSION + uid;
    }

    /** 打开时使用的文件名 */
    public static String getOFDFileNameKey(String uid) {
        return OFD_FILE_NAME + uid;
    }

    /** 待保存的写入部件 */
    public static String getOFDMemoryDataMapKey(String uid) {
        return OFD_MEMORY_DATA_MAP + uid;
    }

    /** 页面路径与 "文档索引_页面索引" 的映射 */
    public static String getShadePagesKey(String uid) {
        return Constants.SHADE_PAGES + uid;
    }

    /** TAG_NAME 遮掩：SHADE_DOC_{docIndex}_{uid} */
    public static String getShadeDocKey(String uid, Integer docIndex) {
        // Example: uid u1 and docIndex 0 give Constants.SHADE_DOC + "0_u1". A null docIndex is
        // concatenated as the text "null".
        return Constants.SHADE_DOC + docIndex + "_" + uid;
    }

    /** BOUNDARY 遮掩：SHADE_AREA_{docIndex}_{uid} */
    public static String getShadeAreaKey(String uid, Integer docIndex) {
        return Constants.SHADE_AREA + docIndex + "_" + uid;
    }

    /** 脱敏字体ID */
    public static String getShadeFontMaxIDKey(String uid, Integer docIndex) {
        // Unlike the shade doc and area keys, uid comes before docIndex with no separator: uid ab
        // and docIndex 12 give the prefix + "ab12".
        return Constants.SHADE_FONT_MAX_ID + uid + docIndex;
    }

    /** 锁定页图片ID */
    public static String getShadeImageMaxIDKey(String uid, Integer docIndex) {
        return Constants.SHADE_IMAGE_MAX_ID + uid + docIndex;
    }

    /** 文档当前最大对象ID */
    public static String getDocumentMaxUnitIDKey(String uid, Integer docIndex) {
        // Example: docIndex 2 and uid u1 give DOCUMENT_MAX_UNIT_ID_2_u1.
        return DOCUMENT_MAX_UNIT_ID + docIndex + "_" + uid;
    }

    /**
     * 包含该 uuid 的全部缓存 key
     */
    public static List<String> getKeysByUUID(String uuid) {
        // Scans every key in the cache, so the cost grows with cache size. Any key that merely
        // contains the text matches.
        return EHcacheUtil.getInstance().keys().stream()
                .filter(key -> key.contains(uuid))
                .collect(Collectors.toList());
    }
}
