package kd.bos.cache.ehcache;

/**
 * Placeholder until issue 6: no other node is told yet.
 */
public class EhcacheMemoryCacheClusterNotify {

    public static void notifySync(String operation, String region, String type, Object... args) {
    }
}
