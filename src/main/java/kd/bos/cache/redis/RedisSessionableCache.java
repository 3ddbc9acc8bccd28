/*
 * Each method hands its Redis call to run from AbstractRedisSessionCache, along with an operation
 * name and the keys involved. createJedisClient supplies a client for the server named by the
 * session property.
 */
package kd.bos.cache.redis;

import kd.bos.cache.CacheConfigKeys;
import kd.bos.cache.DistributeSessionableCache;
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
        // hset creates the session's hash on the first put; no expiry is set here.
        run("hset", c -> c.hset(sessionId, key, value), sessionId, key);
    }

    @Override
    public String get(String sessionId, String key) {
        return run("hget", c -> c.hget(sessionId, key), sessionId, key);
    }

    @Override
    public void remove(String sessionId) {
        // Deleting the hash drops every key the session holds in one command.
        run("del", c -> c.del(sessionId), sessionId);
    }
}
