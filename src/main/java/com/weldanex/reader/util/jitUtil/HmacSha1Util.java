/*
 * Computes a Base64 HMAC-SHA1 signature over the af-access-id and af-date header values, keyed
 * with the UTF-8 bytes of the access key.
 */
package com.weldanex.reader.util.jitUtil;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMACSHA1 签名工具类
 */
public class HmacSha1Util {

    /**
     * 以 af-access-id 与 af-date 请求头计算 Base64 编码的签名
     */
    public static String sign4Rest(Map<String, String> headers, byte[] body, String accessKey) throws Exception {

        StringBuilder sb = new StringBuilder();
        // Each value is followed by a newline, and a missing header counts as empty. For example,
        // id "a1" and date "d" sign "a1\nd\n", and no headers at all sign "\n\n".
        sb.append(headers.getOrDefault("af-access-id", "")).append("\n");
        sb.append(headers.getOrDefault("af-date", "")).append("\n");

        Mac mac = Mac.getInstance("HmacSHA1");
        // A null accessKey or headers map throws NullPointerException before any MAC is computed.
        mac.init(new SecretKeySpec(accessKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        byte[] signatureBytes = mac.doFinal(sb.toString().getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signatureBytes);
    }
}
