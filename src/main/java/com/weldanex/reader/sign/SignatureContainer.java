package com.weldanex.reader.sign;

import java.security.MessageDigest;
import java.security.Provider;

/**
 * sign receives a precomputed digest, not raw data, so produce it with getDigestFnc first.
 */
public interface SignatureContainer {

    /**
     * 获取密码服务提供者
     *
     * @Return Provider
     */
    public Provider getProvider();

    /**
     * 获取消息摘要方法。
     *
     * @return 消息摘要方法。
     */
    public MessageDigest getDigestFnc();

    /**
     * 进行签名。
     *
     * @param digest 消息摘要。
     * @param algOid 签名算法OID。
     * @return 签名结果
     */
    public byte[] sign(byte[] digest, String algOid);

    /**
     * 获取可验证签名的证书。
     *
     * @return 可验证签名的证书。
     */
    public byte[] getSeal();

    /**
     * 获取签章有效性。
     *
     * @return 签章有效性。
     */
    public boolean isSealValid();
}
