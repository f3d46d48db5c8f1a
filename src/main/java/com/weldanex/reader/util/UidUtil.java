/*
 * Static helpers for reader requests: restoring '+' in form values, a default watermark map,
 * decoding Base64 images, and the page XML that shows only a lock image.
 */
package com.weldanex.reader.util;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * 阅读器请求参数与资源工具
 */
public class UidUtil {

    /**
     * 还原表单解码时被替换为空格的 '+'
     */
    public static String fixTheBlankSpace(String str) {
        // Example: "ab cd" becomes "ab+cd". Every space is replaced, including real ones.
        return str == null ? null : str.replace(' ', '+');
    }

    /**
     * 默认水印配置（不使用水印）
     */
    public static Map<String, String> getWaterMarkCfg() {
        // Returns a new mutable map on each call, with every value stored as a string.
        Map<String, String> waterMarkCfg = new HashMap<>();
        waterMarkCfg.put("useWatermark", "false");
        waterMarkCfg.put("text", "");
        waterMarkCfg.put("fontSize", "30");
        waterMarkCfg.put("ifRotation", "true");
        waterMarkCfg.put("rotation", "15");
        return waterMarkCfg;
    }

    /**
     * Base64 图片转字节，去除 "data:image/...;base64," 或 "BASE64" 前缀
     */
    public static byte[] base64ToImage(String base64Str) {
        String data = base64Str;
        // A data URI keeps only the text after its first comma, so the media type and the base64
        // marker are dropped.
        if (data.startsWith("data:image")) {
            data = data.substring(data.indexOf(',') + 1);
        } else if (data.startsWith("BASE64")) {
            data = data.substring("BASE64".length());
        }
        // The MIME decoder skips line breaks and any other characters outside the Base64 alphabet.
        return Base64.getMimeDecoder().decode(data);
    }

    /**
     * 无权限页面的内容：整页显示锁定图片
     *
     * @param imageId 锁定图片资源ID
     * @return Content.xml 文本
     */
    public static String getPermissionContentXmlByDocIndex(String imageId) {
        // imageId is inserted into the ResourceID attribute exactly as given.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<ofd:Page xmlns:ofd=\"http://www.ofdspec.org/2016\"><ofd:Content><ofd:Layer ID=\"1\">"
                + "<ofd:ImageObject ID=\"2\" ResourceID=\"" + imageId + "\" Boundary=\"0 0 210 297\" CTM=\"210 0 0 297 0 0\"/>"
                + "</ofd:Layer></ofd:Content></ofd:Page>";
    }
}
