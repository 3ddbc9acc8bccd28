package kd.bos.cache.redis;

import java.util.function.Function;

import kd.bos.cache.CacheConfigKeys;
import kd.bos.cache.DistributeSessionableCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;

/**
 * Distributed session cache on redis.serversForSession: one Redis hash per session id, one field
 * per key. Redis errors are thrown as KDException with the code RedisExceptionHelper maps them to.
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
        call("hset", c -> c.hset(sessionId, key, value), sessionId, key);
    }

    @Override
    public String get(String sessionId, String key) {
        return call("hget", c -> c.hget(sessionId, key), sessionId, key);
    }

    @Override
    public void remove(String sessionId) {
        call("del", c -> c.del(sessionId), sessionId);
    }

    private <T> T call(String opt, Function<JedisClient, T> command, Object... args) {
        JedisClient jedis = getJedis();
        try {
            return command.apply(jedis);
        } catch (RuntimeException e) {
            Pair<ErrorCode, String> info = buildJedisExceptionInfo(e, opt, args);
            throw new KDException(e, info.getKey(), info.getValue());
        } finally {
            release((JedisClientWrapper) jedis, false);
        }
    }
}
