/*
 * AES helpers for reader traffic. The string and byte forms of encrypt and decrypt all go through
 * cipher, which builds a new Cipher on each call from the key's UTF-8 bytes.
 */
package com.weldanex.reader.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;

/**
 * 阅读器协议加解密：AES/ECB/PKCS5Padding，密文以 Base64 传输
 */
public class AESUtil {

    private static final String ALGORITHM = "AES/ECB/PKCS5Padding";

    /**
     * 加密文本，返回 Base64 密文
     */
    public static String aesEncrypt(String content, String key) throws Exception {
        return Base64.getEncoder().encodeToString(aesEncryptToBytes(content.getBytes(StandardCharsets.UTF_8), key));
    }

    /**
     * 解密 Base64 密文，空内容返回 null
     */
    public static String aesDecrypt(String encryptStr, String key) throws Exception {
        // Null, empty and whitespace-only input all return null without using the key.
        if (StringUtils.isBlank(encryptStr)) {
            return null;
        }
        return new String(aesDecryptBytes(encryptStr, key), StandardCharsets.UTF_8);
    }

    /**
     * 加密字节
     */
    public static byte[] aesEncryptToBytes(byte[] content, String key) throws Exception {
        return cipher(Cipher.ENCRYPT_MODE, key).doFinal(content);
    }

    /**
     * 解密 Base64 密文，返回明文字节
     */
    public static byte[] aesDecryptBytes(String encryptStr, String key) throws Exception {
        // The basic decoder rejects spaces, so a '+' that form decoding turned into a space must
        // be restored first, as UidUtil does.
        return cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.getDecoder().decode(encryptStr));
    }

    /**
     * 以密钥创建 AES 加解密器
     */
    public static Cipher cipher(int mode, String key) throws Exception {
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        // The key's UTF-8 length must be 16, 24 or 32 bytes; any other length makes init throw.
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        return cipher;
    }
}
