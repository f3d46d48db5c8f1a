package com.weldanex.reader.constants;

/**
 * 输入文件类型
 */
public enum FileType {
    // 输入流
    INPUT_STREAM,
    // 文件路径
    FILE_PATH
}
