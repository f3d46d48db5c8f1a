/*
 * Connection settings for a JIT signing service.
 */
package com.weldanex.reader.model.sign;

import org.apache.commons.lang3.StringUtils;

import lombok.Data;

/**
 * JIT 签章服务配置
 */
@Data
public class JitInfo {

    /** 签章服务地址 */
    private String url;

    /** 接入标识 af-access-id */
    private String accessId;

    /** 接入密钥 */
    private String accessKey;

    /**
     * 校验配置均不为空
     */
    public boolean checkParams() {
        // False if any of the three is null, empty or whitespace only.
        return StringUtils.isNoneBlank(url, accessId, accessKey);
    }
}
