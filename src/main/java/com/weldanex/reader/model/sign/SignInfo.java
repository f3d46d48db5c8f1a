/*
 * Form fields of a seal signing request, each named by a single letter.
 */
package com.weldanex.reader.model.sign;

import org.apache.commons.lang3.StringUtils;

import lombok.Data;

/**
 * 签章请求参数（/fs/signSeal 表单）
 */
@Data
public class SignInfo {

    private String u;

    private String d;

    private String p;

    private String i;

    private String x;

    private String y;

    private String b;

    /**
     * 校验参数均不为空
     */
    public boolean validParams() {
        // True only when all seven are non-null and not blank; a single missing field fails the
        // check.
        return StringUtils.isNoneBlank(u, d, p, i, x, y, b);
    }
}
