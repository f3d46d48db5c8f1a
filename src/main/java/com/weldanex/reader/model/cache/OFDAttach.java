package com.weldanex.reader.model.cache;

import java.io.Serializable;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 已打开的 OFD 文件包
 */
@Data
@AllArgsConstructor
public class OFDAttach implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 会话标识 uid */
    private String uuid;

    /** 打开时使用的文件名 */
    private String fileName;

    /** 临时文件路径 */
    private String filePath;

    /** 父级文件 uid，根文件为 null */
    private String parentID;

    /** 子级文件 uid 集合 */
    private Set<String> childIds;
}
