/*
 * Serves files from a local directory: each key is resolved against the root path given at
 * construction and opened as a stream. When an encryption key is given, the stream is wrapped in a
 * CipherInputStream using AESUtil's decrypt-mode cipher.
 */
package com.weldanex.storage.core;

import com.weldanex.reader.util.AESUtil;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

/**
 * 本地目录文件存储
 */
public class StorageService {

    private final Path root;

    public StorageService(String root) {
        this.root = Paths.get(root);
    }

    /**
     * 读取文件；给出 encryptKey 时按 AES 解密
     *
     * @param key        存储 key（存储目录下的相对路径）
     * @param encryptKey 文件加密密钥，可为 null
     * @return 文件流，文件不存在时返回 null
     */
    public InputStream download(String key, String encryptKey) throws Exception {
        Path file = root.resolve(key);
        // A missing path or a directory gives null rather than an exception, so callers must check
        // the result before reading.
        if (!Files.isRegularFile(file)) {
            return null;
        }
        InputStream in = Files.newInputStream(file);
        // A null or empty encryption key returns the raw stream.
        if (encryptKey == null || encryptKey.isEmpty()) {
            return in;
        }
        return new CipherInputStream(in, AESUtil.cipher(Cipher.DECRYPT_MODE, encryptKey));
    }
}
