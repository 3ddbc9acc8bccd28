/*
 * Each call borrows a client for the default server URL and closes it in finally, so no connection
 * is held between offer and poll.
 */
package kd.bos.cache.fifo;

import java.util.function.Function;

import kd.bos.cache.CacheConfigKeys;
import kd.bos.cache.FIFOCache;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;

/**
 * FIFO queue on the default cache server (redis.serversForCache): one Redis list per key, offered
 * at its tail and polled from its head.
 */
public class RedisFIFOCache implements FIFOCache {

    @Override
    public void offer(String key, String value) {
        call(c -> c.rpush(key, value));
    }

    @Override
    public String poll(String key) {
        // An empty or missing list makes LPOP return null, which the interface's contract expects.
        return call(c -> c.lpop(key));
    }

    private <T> T call(Function<JedisClient, T> command) {
        JedisClient jedis = RedisFactory.getJedisClient(System.getProperty(CacheConfigKeys.getSessionlessConfigKey(null)));
        try {
            return command.apply(jedis);
        } finally {
            jedis.close();
        }
    }
}
