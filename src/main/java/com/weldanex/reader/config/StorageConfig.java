/*
 * Registers a StorageService rooted at a local directory.
 */
package com.weldanex.reader.config;

import com.weldanex.storage.core.StorageService;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 文件存储：本地目录
 */
@Configuration
public class StorageConfig {

    /**
     * storage.local-path has no default, so context startup fails if the property is absent.
     */
    @Bean
    public StorageService storageService(@Value("${storage.local-path}") String localPath) {
        return new StorageService(localPath);
    }
}
