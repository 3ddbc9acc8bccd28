package kd.bos.cache.ehcache;

import java.util.Map;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.EhcacheStoreType;
import kd.bos.cache.LocalMemoryCache;

/**
 * Placeholder until issue 5.
 */
public class EhcacheSessionlessCache implements LocalSessionCacheRegionManger {

    public EhcacheSessionlessCache(String region, EhcacheStoreType storeType) {
    }

    @Override
    public void put(String key, Object value) {
        throw new UnsupportedOperationException("issue 5");
    }

    @Override
    public Object get(String key) {
        throw new UnsupportedOperationException("issue 5");
    }

    @Override
    public Map<String, Object> get(String... keys) {
        throw new UnsupportedOperationException("issue 5");
    }

    @Override
    public void remove(String... keys) {
        throw new UnsupportedOperationException("issue 5");
    }

    @Override
    public void removeMapFields(String key,String... fields) {
        throw new UnsupportedOperationException("issue 5");
    }

    @Override
    public boolean contains(String key) {
        throw new UnsupportedOperationException("issue 5");
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException("issue 5");
    }

    @Override
    public LocalMemoryCache getOrCreateCache(String type) {
        throw new UnsupportedOperationException("issue 5");
    }

    @Override
    public LocalMemoryCache getOrCreateCache(String type, CacheConfigInfo cacheConfig) {
        throw new UnsupportedOperationException("issue 5");
    }

    @Override
    public LocalMemoryCache createOrReplaceCache(String type, CacheConfigInfo cacheConfig) {
        throw new UnsupportedOperationException("issue 5");
    }

    @Override
    public LocalMemoryCache getCache(String type) {
        throw new UnsupportedOperationException("issue 5");
    }

    @Override
    public void removeType(String type) {
        throw new UnsupportedOperationException("issue 5");
    }

    @Override
    public void destory() {
        throw new UnsupportedOperationException("issue 5");
    }

    @Override
    public Map<String, EhcacheSessionlessCacheWrapper> getCaches() {
        throw new UnsupportedOperationException("issue 5");
    }
}
