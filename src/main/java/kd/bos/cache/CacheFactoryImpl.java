/*
 * Concrete cache factory that hands out local and distributed caches and memoizes them, so
 * repeated calls share instances. Per-factory defaults live in defaultCaches, while region-keyed
 * local and distributed caches sit in static concurrent maps shared by all instances. Distributed
 * sessionless caches are Redis-backed unless the XCache client or auto-switch is on, in which case
 * a white-list wrapper is used. The temp file cache is a static singleton chosen from
 * tempfile.cachetype when the class loads, with file server falling back to Redis. Later calls can
 * switch it to the file server.
 */
package kd.bos.cache;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

import kd.bos.cache.ehcache.EhcacheSessionableCache;
import kd.bos.cache.ehcache.EhcacheSessionlessCache;
import kd.bos.cache.ehcache.LocalSessionCacheRegionManger;
import kd.bos.cache.fifo.RedisFIFOCache;
import kd.bos.cache.redis.RedisSessionableCache;
import kd.bos.cache.redis.RedisSessionlessCache;
import kd.bos.cache.redis.RedisSessionlessNoTraceCache;
import kd.bos.cache.redis.XCacheWhiteListCacheWrapper;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

import org.apache.log4j.Logger;

public class CacheFactoryImpl extends CacheFactory {

    private static Logger logger = Logger.getLogger(CacheFactoryImpl.class);

    /**
     * Lazily filled per factory instance under the three key constants below; computeIfAbsent on a
     * ConcurrentHashMap creates each default at most once per factory.
     */
    private Map<String, Object> defaultCaches = new ConcurrentHashMap<>();
    
    private static final String DEFAULT_LOCAL_SESSIONABLE_CACHE = "localSessionableCache";

    private static final String DEFAULT_DISTRIBUTE_SESSIONLESS_CACHE = "distributeSessionlessCache";
    
    private static final String DEFAULT_DISTRIBUTE_SESSIONABLE_CACHE = "distributeSessionableCache";

    /**
     * Keyed by inner region (the region, plus a store-type suffix for non-heap) and handed to
     * LocalCacheMonitor when the class loads.
     */
    private static Map<String, LocalMemoryCache> localSessionlessCaches = new ConcurrentHashMap<>();

    /**
     * 是否启用XCache客户端
     */
    private static boolean isXCacheEnabled;

    /**
     * Keyed by region name; a null region never reaches this map and is served by the per-instance
     * default instead.
     */
    private static Map<String, DistributeSessionlessCache> distributeSessionlessCaches;
    
    static {
        LocalCacheMonitor.registryCacheMap(localSessionlessCaches);
        // Read once at class load, so changing xcache.client.enable later has no effect on this
        // class.
        isXCacheEnabled = CacheConfigKeys.isXCacheClientEnabled();
        distributeSessionlessCaches = new ConcurrentHashMap<>();
    }

    private LocalSessionableCache getDefaultLocalSessionableCache() {
        return (LocalSessionableCache) this.defaultCaches.computeIfAbsent(DEFAULT_LOCAL_SESSIONABLE_CACHE, key -> createLocalSessionableCache());
    }

    private DistributeSessionlessCache getDefaultDistributeSessionlessCache() {
        return (DistributeSessionlessCache) this.defaultCaches.computeIfAbsent(DEFAULT_DISTRIBUTE_SESSIONLESS_CACHE, key -> createDistributeSessionlessCache());
    }

    private DistributeSessionableCache getDefaultDistributeSessionableCache() {
        return (DistributeSessionableCache) this.defaultCaches.computeIfAbsent(DEFAULT_DISTRIBUTE_SESSIONABLE_CACHE,
                key -> createDistributeSessionableCache());
    }

    private DistributeSessionlessCache createDistributeSessionlessCache() {
        return createDistributeSessionlessCache(null);
    }

    private DistributeSessionlessCache createDistributeSessionlessCache(String region) {
        // 未启用XCache客户端且未启用自动切换时，使用Redis缓存
        if (!(CacheConfigKeys.isXCacheAutoSwitch() || isXCacheEnabled)) {
            return WrapperBuilder.wrapper(region, new RedisSessionlessCache(region));
        }
        return new XCacheWhiteListCacheWrapper(region);
    }

    private DistributeSessionableCache createDistributeSessionableCache() {
        try {
            // When HA is enabled the implementation is loaded by class name; any failure, such as
            // the class being absent or of the wrong type, falls back to Redis without logging.
            if (Boolean.getBoolean("ha.component.enable")) {
                String className = "kd.bos.cache.database.DistributeSessionCacheWrapper";
                return (DistributeSessionableCache) Class.forName(className).newInstance();
            } else {
                return new RedisSessionableCache();
            }
        } catch (Exception e) {
            return new RedisSessionableCache();
        }
    }

    /**
     * 根据不同 Region 和 EhcacheStoreType 生成 LocalMemoryCache
     * @param region 缓存区域
     * @param storeType 存放内存的位置
     * @return
     */
    private LocalMemoryCache createLocalSessionlessCache(String region, EhcacheStoreType storeType) {
        return new EhcacheSessionlessCache(region, storeType);
    }

    /**
     * 生成本地会话缓存
     * @return
     */
    private LocalSessionableCache createLocalSessionableCache() {
        return new EhcacheSessionableCache();
    }

    public LocalSessionableCache getLocalSessionableCache() {
        return getDefaultLocalSessionableCache();
    }

    /**
     * 获取集群会话无关的缓存对象
     *
     * @return
     */
    @Override
    public DistributeSessionlessCache getDistributeSessionlessCache() {
        return getDefaultDistributeSessionlessCache();
    }

    /**
     * 获取集群用户会话缓存
     *
     * @return
     */
    public DistributeSessionableCache getDistributeSessionableCache() {
        return getDefaultDistributeSessionableCache();
    }

    public void sessionDestroyed(HttpSession session) {
        try {
            // Errors are logged rather than thrown, so session teardown goes on even if removal
            // fails.
            getLocalSessionableCache().remove(session.getId());
            logger.info("remove local session cache:" + session.getId());
        } catch (Exception t) {
            logger.error(t.getMessage(), t);
        }
    }

    @Override
    public LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String cacheKey) {
        LocalMemoryCache cache = this._$getLocalSessionlessCache(region);
        // The cast depends on the region cache built by createLocalSessionlessCache being a
        // LocalSessionCacheRegionManger, which then finds or creates the cache named by cacheKey
        // inside that region.
        return ((LocalSessionCacheRegionManger) cache).getOrCreateCache(cacheKey);
    }
    
    @Override
    public LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String cacheKey, CacheConfigInfo cacheConfig) {
        LocalMemoryCache cache = this._$getLocalSessionlessCache(region);
        return ((LocalSessionCacheRegionManger) cache).getOrCreateCache(cacheKey, cacheConfig);
    }
    
    @Override
    public LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String cacheKey, CacheConfigInfo cacheConfig, EhcacheStoreType storeType) {
        // The store type is passed on, so a non-heap request gets its own region entry, separate
        // from the heap one.
        LocalMemoryCache cache = this._$getLocalSessionlessCache(region, storeType);
        return ((LocalSessionCacheRegionManger) cache).getOrCreateCache(cacheKey, cacheConfig);
    }

    @Override
    public LocalMemoryCache $createOrReplaceLocalMemoryCache(String region, String cacheKey, CacheConfigInfo cacheConfig) {
        // Unlike the getOrCreate methods, an existing cache under cacheKey is replaced with one
        // built from cacheConfig.
        LocalMemoryCache cache = this._$getLocalSessionlessCache(region);
        // 可以覆盖
        return ((LocalSessionCacheRegionManger) cache).createOrReplaceCache(cacheKey, cacheConfig);
    }
    
    /**
     * 获取堆内存中指定区域的本地内存缓存
     * 
     * @param region
     * @return
     */
    private LocalMemoryCache _$getLocalSessionlessCache(String region) {
        return _$getLocalSessionlessCache(region, EhcacheStoreType.Heap);
    }

    private LocalMemoryCache _$getLocalSessionlessCache(String region, EhcacheStoreType storeType) {
        // Null is rejected up front; ConcurrentHashMap would refuse a null key in any case.
        if (null == region) {
            throw new KDException(BosErrorCode.nullError, new Object[]{"local memory cache`s region cann`t been null"});
        }
        // Heap keeps the region as is; any other type appends a hyphen and the type's string form.
        // The Ehcache region is created under this inner name, not the raw one.
        String innerRegion = makeInnerRegion(region, storeType);
        return localSessionlessCaches.computeIfAbsent(innerRegion, k -> createLocalSessionlessCache(innerRegion, storeType));
    }

    /**
     * 获取集群会话无关的缓存对象，该方法将返回一个区域的缓存
     *
     * @param region 区域
     * @return
     */
    @Override
    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        // A null region goes to the per-instance default, not the static per-region map.
        if (region == null) {
            return getDistributeSessionlessCache();
        }
        DistributeSessionlessCache cache = distributeSessionlessCaches.get(region);
        // Double-checked lookup: the unlocked get serves the common case, and the lock ensures
        // createDistributeSessionlessCache runs at most once per region.
        if (cache == null) {
            synchronized (distributeSessionlessCaches) {
                cache = distributeSessionlessCaches.get(region);
                if (cache == null) {
                    cache = createDistributeSessionlessCache(region);
                    distributeSessionlessCaches.put(region, cache);
                }
            }
        }
        return cache;
    }
    
    /**
     * Becomes false when creating the file server cache throws IllegalStateException, after which
     * check() stops trying to switch to it. This field's initializer must stay above the static
     * block below, or it would overwrite a false set during creation.
     */
    private static volatile boolean fileServerSupport = true;
    
    static {
        // Builds the temp file cache at class load; a KDException here fails class initialization.
        // tempFileCacheInstance, declared later without an initializer, keeps the value assigned
        // here.
        createTempFileCache(getConfig());
    }
    
    @Override
    public TempFileCache getTempFileCache() {
        if (tempFileCacheInstance != null) {
            // On each call check() may swap the stored instance when file server becomes the
            // effective configuration.
            check();
            return tempFileCacheInstance;
        }
        // Reached only if no instance is stored; creates one from the current configuration.
        return createTempFileCache(getConfig());
    }

    private void check() {
        if (!fileServerSupport) { //平台不支持FileServer
            return;
        }
        String usedConfig = getConfig();
        if (!TempFileCacheType.FILE_SERVER.getName().equals(usedConfig)) { //使用其他类型
            return;
        }
        // Recreation happens only when support is still possible, the effective config is file
        // server and the current instance reports another type.
        if (TempFileCacheType.FILE_SERVER.getName().equals(tempFileCacheInstance.type())) {
            return; //不需要重新创建
        }
        //重新创建
        createTempFileCache(usedConfig);
    }

    private static String getConfig() {
        // With the property unset the requested type is file server.
        String cacheTypeConfig = System.getProperty("tempfile.cachetype", "fileserver");
        if (TempFileCacheType.FILE_SERVER.getName().equals(cacheTypeConfig)) {
            try {
                boolean hasFileServiceExt = hasFileServiceExt();
                boolean isDefault = isDefault();
                // File server is kept only when attachment storage is the default and no extension
                // exists. For example isDefault=true and hasFileServiceExt=false keeps it, and any
                // other combination switches to Redis.
                if (!isDefault || hasFileServiceExt) {
                    cacheTypeConfig = TempFileCacheType.REDIS.getName();
                    logger.warn("Cannot be configured as fileserver because of isDefault=" + isDefault + " hasFileServiceExt=" + hasFileServiceExt);
                }
            } catch (Exception e) {
                logger.error("An error was encountered ", e);
                // A reflection failure, such as the file service classes not being on the
                // classpath, aborts instead of falling back; it is checked only when file server
                // is requested.
                throw new KDException(BosErrorCode.bOSNotImplemented, new Object[]{e});
            }
        }
        return cacheTypeConfig;
    }
    
    private static TempFileCache tempFileCacheInstance;
    
    private static TempFileCache createTempFileCache(String cacheTypeConfig) {
        // Stays empty until the type is known, so a failure before that reports an empty class
        // name.
        String className = "";
        try {
            TempFileCache tempFileCache;
            if (TempFileCacheType.REDIS.getName().equals(cacheTypeConfig)) {
                tempFileCache = (TempFileCache) Class.forName(TempFileCacheType.REDIS.getClazz()).newInstance();
            } else if (TempFileCacheType.DISK.getName().equals(cacheTypeConfig)) {
                tempFileCache = (TempFileCache) Class.forName(TempFileCacheType.DISK.getClazz()).newInstance();
            } else { //default is fileserver
                tempFileCache = createFileServerTempFileCache();
            }
            // The class is resolved from the type the instance reports, so after a fallback it
            // names the Redis implementation.
            className = TempFileCacheType.of(tempFileCache.type()).getClazz();
            logger.info("Current TempFileCache type is " + tempFileCache.type());
            Constructor<?> cacheConstructor = Class.forName("kd.bos.cache.tempfile.TempFileCacheWrapper")
                    .getConstructor(TempFileCache.class);
            TempFileCache wrapper = (TempFileCache) cacheConstructor.newInstance(tempFileCache);
            // The wrapper, not the raw cache, is stored and returned.
            tempFileCacheInstance = wrapper;
            return wrapper;
        } catch (Exception t) {
            logger.error("Could not create TempFileCache ", t);
            throw new KDException(BosErrorCode.bOSNotImplemented, className, t);
        }
    }
    
    private static TempFileCache createFileServerTempFileCache()
            throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        String className = TempFileCacheType.FILE_SERVER.getClazz();
        TempFileCache tempFileCache;
        try {
            tempFileCache = (TempFileCache) Class.forName(className).newInstance();
        } catch (Exception e) {
            // Only IllegalStateException disables file server for good. Other errors still fall
            // back to Redis but leave a later switch through check() possible.
            if (e instanceof IllegalStateException) {
                logger.error(e.getMessage());
                fileServerSupport = false;
            }
            logger.warn("Now change to redis, because of: " + e.getMessage());
            // fall back to redis
            tempFileCache = (TempFileCache) Class.forName(TempFileCacheType.REDIS.getClazz()).newInstance();
        }
        return tempFileCache;
    }
    
    private static boolean isDefault() throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException,
            IllegalAccessException {
        Class<?> cls = Class.forName("kd.bos.fileservice.FileServiceFactory");
        Method method = cls.getMethod("isDefaultAttachmentFileStorageClass");
        // Static method, so invoked with a null target; the Boolean result is unboxed.
        return (boolean) method.invoke(null);
    }
    
    private static boolean hasFileServiceExt() throws ClassNotFoundException, NoSuchMethodException,
            InvocationTargetException, IllegalAccessException {
        Class<?> extFactory = Class.forName("kd.bos.fileservice.extension.FileServiceExtFactory");
        Method hasAttachFileServiceExt = extFactory.getMethod("hasAttachFileServiceExt");
        return (boolean) hasAttachFileServiceExt.invoke(null);
    }
    
    @Override
    public FIFOCache getFIFOCache() {

        // Not memoized: each call returns a new instance.
        return new RedisFIFOCache();
    }

    /**
     * 获取集群会话无关的缓存对象
     *
     * @param trace 操作是否计数，true则记录，false为不统计
     * @return
     */
    @Override
    public DistributeSessionlessCache getDistributeSessionlessCache(boolean trace) {
        if (trace) {
            return getDistributeSessionlessCache();
        }
        // Without tracing, the shared cache and the XCache choice are bypassed and a new no-trace
        // Redis cache is built per call.
        return new RedisSessionlessNoTraceCache(null);
    }

    /**
     * 获取集群会话无关的缓存对象，该方法将返回一个区域的缓存
     *
     * @param region 区域
     * @param trace 操作是否计数，true则记录，false为不统计
     * @return
     */
    @Override
    public DistributeSessionlessCache getDistributeSessionlessCache(String region, boolean trace) {
        if (trace) {
            return getDistributeSessionlessCache(region);
        }
        // Same as the untraced overload above but for a region; a null region is passed through
        // unchanged.
        return new RedisSessionlessNoTraceCache(region);
    }

    /**
     * 获取集群会话无关的缓存对象，该方法将返回一个区域的缓存,HA备份策略
     *
     * @param region 区域
     * @param distributeCacheHAPolicy
     * @return
     */
    @Override
    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy distributeCacheHAPolicy) {
        String className = "kd.bos.cache.ha.adapter.CacheAdapterFactoryImpl";
        try {
            Class cacheAdapterFactoryImpl = Class.forName(className);
            // getDeclaredMethod requires create to be declared on that class itself, taking the
            // policy then the region, the reverse of this method's parameter order. A new adapter
            // factory is instantiated on every call.
            Method create = cacheAdapterFactoryImpl.getDeclaredMethod("create", DistributeCacheHAPolicy.class, String.class);
            return (DistributeSessionlessCache) create.invoke(cacheAdapterFactoryImpl.newInstance(),
                    distributeCacheHAPolicy, region);
        } catch (Exception e) {
            throw new KDException(BosErrorCode.bOSNotImplemented, className, e);
        }
    }

    @Override
    public LocalMemoryCache $getLocalMemoryCache(String region, String cacheKey) {
        LocalMemoryCache cache = this._$getLocalSessionlessCache(region);
        // The region container is still created on demand; only the keyed cache inside it is
        // looked up with getCache instead of getOrCreateCache.
        return ((LocalSessionCacheRegionManger) cache).getCache(cacheKey);
    }

    @Override
    public DistributeSessionableCache $getDistributeSessionableCache() {
        // Shares the same per-instance default as getDistributeSessionableCache.
        return getDefaultDistributeSessionableCache();
    }

    private String makeInnerRegion(String region, EhcacheStoreType storeType) {

        if (storeType == EhcacheStoreType.Heap) {
            return region;
        } else {
            return region + "-" + storeType;
        }

    }
}
