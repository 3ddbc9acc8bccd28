package kd.bos.cache;

import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.annotation.SdkPublic;

/**
 * Abstract entry point to all cache kinds. Callers get the shared instance through
 * getCommonCacheFactory rather than constructing one.
 */
@SdkPublic
@SdkDeprecated
public abstract class CacheFactory {

    // Double-Check Lock
    private static volatile CacheFactory commonCacheFactory = null;

    /**
     * Builds one shared factory lazily with double-checked locking. The field is volatile so
     * another thread cannot see a partly constructed factory, and the second null check inside the
     * lock stops two threads both calling CacheFactoryBuilder().build().
     */
    public static CacheFactory getCommonCacheFactory() {
        if (commonCacheFactory == null) {
            synchronized (CacheFactory.class) {
                if (commonCacheFactory == null) {
                    commonCacheFactory = new CacheFactoryBuilder().build();
                }
            }
        }
        return commonCacheFactory;
    }

    /**
     * 获取集群会话无关的缓存对象
     *
     * @return
     */
    @ScriptDeprecated
    public abstract DistributeSessionlessCache getDistributeSessionlessCache();

    /**
     * 获取集群会话无关的缓存对象
     * @param trace 操作是否计数，true则记录，false为不统计
     * @return
     */
    @ScriptDeprecated
    public abstract DistributeSessionlessCache getDistributeSessionlessCache(boolean trace);

    /**
     * 获取集群会话无关的缓存对象，该方法将返回一个区域的缓存
     *
     * @param region 区域
     * @return
     */
    @ScriptDeprecated
    public abstract DistributeSessionlessCache getDistributeSessionlessCache(String region);

    /**
     * 获取集群会话无关的缓存对象，该方法将返回一个区域的缓存
     *
     * @param region 区域
     * @param trace 操作是否计数，true则记录，false为不统计
     * @return
     */
    @ScriptDeprecated
    public abstract DistributeSessionlessCache getDistributeSessionlessCache(String region, boolean trace);

    /**
     * 获取集群会话无关的缓存对象，该方法将返回一个区域的缓存,HA备份策略
     *
     * @param region 区域
     * @param distributeCacheHAPolicy
     * @return
     */
    @ScriptDeprecated
    public abstract DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy distributeCacheHAPolicy);

    /**
     * 获取本地内存缓存，且设有过期时间
     *
     * @param region 缓存区域
     * @param cacheKey 缓存数据的 key，键
     * @return
     */
    public abstract LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String cacheKey);



    /**
     * 获取本地内存缓存，且设有过期时间
     *
     * @param region 缓存区域
     * @param cacheKey 缓存数据的 key，键
     * @param cacheConfig 缓存配置
     * @return
     */
    public abstract LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String cacheKey, CacheConfigInfo cacheConfig);

    /**
     * 获取本地内存缓存缓存，且设有过期时间。可以指定存储在堆内存或非堆内存中。
     * @param region 缓存区域
     * @param cacheKey 缓存数据的 key，键
     * @param cacheConfig 缓存配置
     * @param storeType 存放内存的位置
     * @return
     */
    public abstract LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String cacheKey, CacheConfigInfo cacheConfig, EhcacheStoreType storeType);

    /**
     * 创建或替换本地内存缓存
     *
     * @param region 缓存区域
     * @param cacheKey 用于获取缓存的键
     * @param cacheConfig 缓存配置信息
     * @return
     */
    public abstract LocalMemoryCache $createOrReplaceLocalMemoryCache(String region, String cacheKey, CacheConfigInfo cacheConfig);

    /**
     * 获取本地主机内存缓存，该方法获取的缓存对象不应该新建，适用于事务内使用
     *
     * @param region 缓存区域
     * @param cacheKey 缓存数据的 key，键
     * @return
     */
    public abstract LocalMemoryCache $getLocalMemoryCache(String region, String cacheKey);

    /**
     * 获取集群用户会话缓存
     *
     * @return
     */
    @ScriptDeprecated
    public abstract DistributeSessionableCache $getDistributeSessionableCache();

    /**
     * 获取临时文件缓存。注意：该方法不可用在脚本中,该缓存只适用于 key，value
     *
     * @return
     */
    public abstract TempFileCache getTempFileCache();

    /**
     * 获取FIFO队列
     *
     */
    @Deprecated
    @ScriptDeprecated
    public abstract FIFOCache getFIFOCache();
}
