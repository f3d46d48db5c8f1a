/*
 * Process-wide singleton wrapping one Ehcache heap cache of String keys to values of any type. An
 * entry expires after 30 minutes without a read or write. The heap holds at most 100000 entries
 * and evicts entries beyond that. Callers share the one instance through getInstance.
 */
package com.weldanex.reader.util;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.ehcache.Cache;
import org.ehcache.CacheManager;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.CacheManagerBuilder;
import org.ehcache.config.builders.ExpiryPolicyBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;

/**
 * 进程内缓存，条目在一段时间未被访问后失效
 */
public class EHcacheUtil {

    private static final String CACHE_NAME = "ofdReaderCache";

    /** 未访问失效时间 */
    private static final Duration TIME_TO_IDLE = Duration.ofMinutes(30);

    /**
     * Created eagerly when the class loads, so the cache manager starts once per class loader.
     */
    private static final EHcacheUtil INSTANCE = new EHcacheUtil();

    private final Cache<String, Object> cache;

    private EHcacheUtil() {
        // build(true) initializes the manager, so getCache can be called right away.
        CacheManager cacheManager = CacheManagerBuilder.newCacheManagerBuilder()
                .withCache(CACHE_NAME, CacheConfigurationBuilder
                        .newCacheConfigurationBuilder(String.class, Object.class, ResourcePoolsBuilder.heap(100000))
                        .withExpiry(ExpiryPolicyBuilder.timeToIdleExpiration(TIME_TO_IDLE)))
                .build(true);
        cache = cacheManager.getCache(CACHE_NAME, String.class, Object.class);
    }

    public static EHcacheUtil getInstance() {
        return INSTANCE;
    }

    public Object get(String key) {
        return cache.get(key);
    }

    public void put(String key, Object value) {
        cache.put(key, value);
    }

    public void delete(String key) {
        cache.remove(key);
    }

    /**
     * 当前全部缓存 key
     */
    public List<String> keys() {
        List<String> keys = new ArrayList<>();
        // Copies the keys into a new list. Entries that are added or expire during the scan may or
        // may not appear.
        cache.forEach(entry -> keys.add(entry.getKey()));
        return keys;
    }
}
