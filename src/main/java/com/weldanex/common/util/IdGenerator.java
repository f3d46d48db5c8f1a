package com.weldanex.common.util;

import java.util.UUID;

/**
 * ID 生成
 */
public class IdGenerator {

    /**
     * 不含 '-' 的 UUID
     */
    public static String uuid() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
