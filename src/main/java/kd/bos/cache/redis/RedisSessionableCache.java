package kd.bos.cache.redis;

import kd.bos.cache.CacheConfigKeys;
import kd.bos.cache.DistributeSessionableCache;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;

/**
 * Placeholder until issue 7.
 */
public class RedisSessionableCache extends AbstractRedisSessionCache implements DistributeSessionableCache {

    @Override
    protected JedisClient createJedisClient() {
        return RedisFactory.getJedisClient(getRedisUrl());
    }

    @Override
    protected String getRedisUrl() {
        return System.getProperty(CacheConfigKeys.getSessionableConfigKey());
    }

    @Override
    boolean isSessionable() {
        return true;
    }

    @Override
    public void put(String sessionId, String key, String value) {
        throw new UnsupportedOperationException("issue 7");
    }

    @Override
    public String get(String sessionId, String key) {
        throw new UnsupportedOperationException("issue 7");
    }

    @Override
    public void remove(String sessionId) {
        throw new UnsupportedOperationException("issue 7");
    }
}
