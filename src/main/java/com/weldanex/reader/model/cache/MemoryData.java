/*
 * One pending file part held in the cache as raw bytes, tagged TEXT or BYTE, until it is written
 * into the package.
 */
package com.weldanex.reader.model.cache;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 通过 /fs/write 写入、等待 /fs/save 落盘的文件部件
 */
@Data
@AllArgsConstructor
public class MemoryData implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum DataType {
        TEXT, BYTE
    }

    /** 数据类型 */
    private DataType dataType;

    /** 部件内容 */
    private byte[] data;
}
