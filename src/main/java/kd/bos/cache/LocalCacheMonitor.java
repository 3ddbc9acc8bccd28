/*
 * Gathers statistics from every local cache region handed over through registryCacheMap, producing
 * one LocalCacheMonitorInfo per type within each region. The registered map is kept by reference
 * rather than copied. Regions added to it later are therefore counted on the next call.
 */
package kd.bos.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ehcache.LocalSessionCacheRegionManger;

/**
 * 本地缓存监控：按区域和类型统计本地缓存的条目数与大小
 */
public class LocalCacheMonitor {

    /**
     * Stays empty until registryCacheMap is called, so statistics start as an empty list.
     */
    private static Map<String, LocalMemoryCache> caches = Collections.emptyMap();

    /**
     * 登记本地区域缓存(区域 -> 区域缓存)，统计时遍历
     */
    public static void registryCacheMap(Map<String, LocalMemoryCache> caches) {
        LocalCacheMonitor.caches = caches;
    }

    /**
     * 每个区域的每种类型一条统计信息
     */
    public static List<LocalCacheMonitorInfo> getLocalCacheMonitorInfos() {
        List<LocalCacheMonitorInfo> infos = new ArrayList<>();
        // Each value must be a LocalSessionCacheRegionManger, because it is cast to reach its
        // per-type caches. The type cache then fills the info through setStatics.
        caches.forEach((region, cache) -> ((LocalSessionCacheRegionManger) cache).getCaches().forEach((type, typeCache) -> {
            LocalCacheMonitorInfo info = new LocalCacheMonitorInfo(region, type);
            typeCache.setStatics(info);
            infos.add(info);
        }));
        return infos;
    }
}
