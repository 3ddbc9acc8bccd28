package kd.bos.cache;

import java.util.Map;

/**
 * Placeholder until issue 5.
 */
public class LocalCacheMonitor {

    public static void registryCacheMap(Map<String, LocalMemoryCache> caches) {
    }
}
