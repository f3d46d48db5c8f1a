package com.weldanex.reader.model.shade;

/**
 * 遮掩模式
 */
public enum ShadeMode {
    // 按自定义标签名称遮掩
    TAG_NAME,
    // 按区域遮掩
    BOUNDARY,
    // 按关键字遮掩
    KEYWORD_WORD
}
