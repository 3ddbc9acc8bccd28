/*
 * Routes every operation through getSession, which finds the session's map in a private heap
 * cache. Puts change that map in place rather than writing it back to the cache.
 */
package kd.bos.cache.ehcache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.EhcacheStoreType;
import kd.bos.cache.LocalSessionableCache;

import org.ehcache.Cache;
import org.ehcache.config.builders.CacheManagerBuilder;

/**
 * 本地用户会话缓存：Ehcache中每个会话一项，其值为该会话的全部数据(key -> value)
 */
public class EhcacheSessionableCache implements LocalSessionableCache {

    /**
     * Uses its own CacheManager and a default CacheConfigInfo, so its size limit and expiry are
     * whatever createCache derives from those defaults.
     */
    private final Cache<String, Object> cache = EhcacheSessionlessCache.createCache(
            CacheManagerBuilder.newCacheManagerBuilder().build(true), "localSession", new CacheConfigInfo(), EhcacheStoreType.Heap);

    @SuppressWarnings("unchecked")
    private Map<String, Object> getSession(String sessionId, boolean create) {
        Object values = cache.get(sessionId);
        if (values == null && create) {
            // If two threads create the same session at once, putIfAbsent lets only one map in.
            // The losing thread adopts that map, so neither put is lost.
            Object other = cache.putIfAbsent(sessionId, values = new ConcurrentHashMap<String, Object>());
            values = other == null ? values : other;
        }
        return (Map<String, Object>) values;
    }

    @Override
    public void put(String sessionId, String key, Object value) {
        getSession(sessionId, true).put(key, value);
    }

    @Override
    public Object get(String sessionId, String key) {
        // Reading never creates a session; an unknown session gives null.
        Map<String, Object> values = getSession(sessionId, false);
        return values == null ? null : values.get(key);
    }

    @Override
    public void remove(String sessionId) {
        cache.remove(sessionId);
    }
}
