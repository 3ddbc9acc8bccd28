/*
 * Each type's data lives in an Ehcache cache whose alias is the type name, inside this region's
 * own CacheManager. Callers reach it through an EhcacheSessionlessCacheWrapper kept in the caches
 * map. The wrapper is the stable handle: replacing a type swaps the cache inside it, and removing
 * a type empties it. Construction registers the region for cluster notifications. getCaches
 * exposes the live map that the notifier and LocalCacheMonitor read.
 */
package kd.bos.cache.ehcache;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.EhcacheStoreType;
import kd.bos.cache.LocalMemoryCache;

import org.ehcache.Cache;
import org.ehcache.CacheManager;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.CacheManagerBuilder;
import org.ehcache.config.builders.ExpiryPolicyBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;
import org.ehcache.config.units.MemoryUnit;
import org.ehcache.impl.serialization.PlainJavaSerializer;

/**
 * 一个区域的本地缓存：一个Ehcache CacheManager，每种类型(type)一个缓存。
 * 区域本身不存放数据，数据按类型存取(getOrCreateCache)，clear清空全部类型
 */
public class EhcacheSessionlessCache implements LocalSessionCacheRegionManger {

    /**
     * 未设置最大条目数(maxItemSize为0)时的默认上限
     */
    static final int DEFAULT_MAX_ITEM_SIZE = 10000;
    /**
     * 堆外缓存每种类型的空间(MB)，按大小而非条目数限制
     */
    private static final int OFFHEAP_SIZE_MB = 32;

    private final String region;
    private final EhcacheStoreType storeType;
    /**
     * Built already initialised (the true argument), so createCache can be called on it at once.
     */
    private final CacheManager cacheManager = CacheManagerBuilder.newCacheManagerBuilder().build(true);
    private final Map<String, EhcacheSessionlessCacheWrapper> caches = new ConcurrentHashMap<>();

    public EhcacheSessionlessCache(String region, EhcacheStoreType storeType) {
        this.region = region;
        this.storeType = storeType;
        // Registration lets removals and clears made on other nodes reach this region's types.
        EhcacheMemoryCacheClusterNotify.register(region, this);
    }

    /**
     * 按配置创建Ehcache缓存：timeout秒(0不过期)，timeToLive从写入起算，否则从最后访问起算
     */
    static Cache<String, Object> createCache(CacheManager manager, String alias, CacheConfigInfo config, EhcacheStoreType storeType) {
        boolean offHeap = storeType == EhcacheStoreType.OffHeap;
        // A Heap cache is bounded by entry count: maxItemSize 0 gives heap(10000) and 500 gives
        // 500 entries. An OffHeap cache is bounded at 32 MB per type whatever maxItemSize says.
        int maxItemSize = config.getMaxItemSize() > 0 ? config.getMaxItemSize() : DEFAULT_MAX_ITEM_SIZE;
        CacheConfigurationBuilder<String, Object> builder = CacheConfigurationBuilder.newCacheConfigurationBuilder(String.class, Object.class,
                offHeap ? ResourcePoolsBuilder.newResourcePoolsBuilder().offheap(OFFHEAP_SIZE_MB, MemoryUnit.MB) : ResourcePoolsBuilder.heap(maxItemSize));
        if (offHeap) {
            // Off-heap values are stored serialized, so they must be Serializable. This library's
            // class loader is used to read them back.
            builder = builder.withValueSerializer(new PlainJavaSerializer<>(EhcacheSessionlessCache.class.getClassLoader()));
        }
        // For example, timeout 30 with timeToLive set drops an entry 30 seconds after it was
        // written, however often it is read.
        if (config.getTimeout() > 0) {
            Duration timeout = Duration.ofSeconds(config.getTimeout());
            builder = builder.withExpiry(config.isTimeToLive() ? ExpiryPolicyBuilder.timeToLiveExpiration(timeout)
                    : ExpiryPolicyBuilder.timeToIdleExpiration(timeout));
        }
        return manager.createCache(alias, builder);
    }

    private EhcacheSessionlessCacheWrapper createWrapper(String type, CacheConfigInfo config) {
        // The alias is the type name, and Ehcache refuses a second cache with the same alias in
        // one manager. This is reached only through computeIfAbsent or compute, which create each
        // type once.
        EhcacheSessionlessCacheWrapper wrapper = new EhcacheSessionlessCacheWrapper(region, type,
                createCache(cacheManager, type, config, storeType), this);
        wrapper.setStoreType(storeType);
        return wrapper;
    }

    private static UnsupportedOperationException byType() {
        return new UnsupportedOperationException("a local cache region holds its data by type: use getOrCreateCache(type)");
    }

    @Override
    public void put(String key, Object value) {
        // Data operations on the region itself always throw; only clear acts on the region as a
        // whole, across every type.
        throw byType();
    }

    @Override
    public Object get(String key) {
        throw byType();
    }

    @Override
    public Map<String, Object> get(String... keys) {
        throw byType();
    }

    @Override
    public void remove(String... keys) {
        throw byType();
    }

    @Override
    public void removeMapFields(String key, String... fields) {
        throw byType();
    }

    @Override
    public boolean contains(String key) {
        throw byType();
    }

    @Override
    public void clear() {
        caches.values().forEach(EhcacheSessionlessCacheWrapper::clear);
    }

    @Override
    public LocalMemoryCache getOrCreateCache(String type) {
        return getOrCreateCache(type, new CacheConfigInfo());
    }

    @Override
    public LocalMemoryCache getOrCreateCache(String type, CacheConfigInfo cacheConfig) {
        // The config matters only when the type is first created. An existing type keeps its cache
        // and settings.
        return caches.computeIfAbsent(type, t -> createWrapper(t, cacheConfig));
    }

    @Override
    public LocalMemoryCache createOrReplaceCache(String type, CacheConfigInfo cacheConfig) {
        // 已有的包装对象换上新缓存，持有它的调用方随之看到新缓存
        return caches.compute(type, (t, old) -> {
            if (old == null) {
                return createWrapper(t, cacheConfig);
            }
            // The old cache must leave the manager first, because the new one reuses its alias.
            cacheManager.removeCache(t);
            old.setCache(createCache(cacheManager, t, cacheConfig, storeType));
            return old;
        });
    }

    @Override
    public LocalMemoryCache getCache(String type) {
        return caches.get(type);
    }

    @Override
    public void removeType(String type) {
        EhcacheSessionlessCacheWrapper wrapper = caches.remove(type);
        if (wrapper != null) {
            cacheManager.removeCache(type);
            // 仍持有它的调用方此后的操作均为空操作
            wrapper.setCache(null);
        }
    }

    @Override
    public void destory() {
        // Each type is removed in turn, but the region stays registered and its manager open.
        // getOrCreateCache can therefore create types again afterwards.
        caches.keySet().forEach(this::removeType);
    }

    @Override
    public Map<String, EhcacheSessionlessCacheWrapper> getCaches() {
        return caches;
    }
}
