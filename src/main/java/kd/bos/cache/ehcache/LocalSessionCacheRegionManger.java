/*
 * A region doubles as a LocalMemoryCache but holds its data by type, each type being a separate
 * cache with its own configuration.
 */
package kd.bos.cache.ehcache;

import java.util.Map;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.LocalMemoryCache;

/**
 * 一个区域的本地缓存，按类型(type)管理其下的缓存
 */
public interface LocalSessionCacheRegionManger extends LocalMemoryCache {

    /**
     * 获取类型对应的缓存，不存在时按默认配置创建
     */
    LocalMemoryCache getOrCreateCache(String type);

    LocalMemoryCache getOrCreateCache(String type, CacheConfigInfo cacheConfig);

    /**
     * 用新配置创建缓存，替换已有的同类型缓存
     */
    LocalMemoryCache createOrReplaceCache(String type, CacheConfigInfo cacheConfig);

    /**
     * 获取类型对应的缓存，不存在时返回null
     */
    LocalMemoryCache getCache(String type);

    void removeType(String type);

    /**
     * 关闭区域的全部缓存
     */
    void destory();

    /**
     * Returns a live map of type to cache, read by LocalCacheMonitor and the cluster notifier.
     */
    Map<String, EhcacheSessionlessCacheWrapper> getCaches();
}
