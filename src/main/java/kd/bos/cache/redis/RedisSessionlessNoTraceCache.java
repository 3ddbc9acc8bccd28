package kd.bos.cache.redis;

/**
 * Placeholder until issue 3.
 */
public class RedisSessionlessNoTraceCache extends RedisSessionlessCache {

    public RedisSessionlessNoTraceCache(String region) {
        super(region);
    }
}
