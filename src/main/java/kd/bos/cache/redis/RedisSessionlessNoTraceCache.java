/*
 * A region Redis cache whose trace hook is empty, so the counting Runnable handed to trace never
 * runs.
 */
package kd.bos.cache.redis;

/**
 * 不计数的会话无关Redis缓存: the same cache, but its writes are not counted by CacheLimiter.
 */
public class RedisSessionlessNoTraceCache extends RedisSessionlessCache {

    public RedisSessionlessNoTraceCache(String region) {
        super(region);
    }

    @Override
    protected void trace(Runnable count) {
    }
}
