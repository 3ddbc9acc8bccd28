/*
 * Runs the shared cases against Redis storage. It replaces the expiry case with one that checks
 * large files are split into chunks, and it checks that asking for the file server without a file
 * service falls back to Redis.
 */
package kd.bos.cache.tempfile;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Set;

import kd.bos.redis.RedisFactory;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

class SplitRedisTempFileCacheTest extends TempFileCacheCases {

    static {
        System.setProperty("tempfile.cachetype", "redis");
    }

    @Override
    String kind() {
        return "redis";
    }

    @Test
    @Override
    void expires() { // in chunks of at most 1 MiB, each expiring with the file
        // 5 << 19 is 2.5 MiB. The test expects 4 keys containing the id, none over 1 MiB. With a
        // lifetime argument of 1, each key has a ttl of at most 60 s.
        String url = cache().saveAsUrl("big", new byte[5 << 19], 1);
        try (Jedis jedis = (Jedis) RedisFactory.$getJedisClientOriginal(System.getProperty("redis.serversForCache"))) {
            Set<String> keys = jedis.keys("*" + id(url) + "*");
            assertEquals(4, keys.size());
            for (String key : keys) {
                assertTrue(jedis.ttl(key) > 0 && jedis.ttl(key) <= 60);
                assertTrue(jedis.strlen(key) <= 1 << 20);
            }
        }
        // Removes the big file so that its chunks do not stay in Redis until they expire.
        cache().remove(url);
    }

    @Test
    void defaultWithoutFileServiceFallsBackToRedisForGood() {
        System.setProperty("tempfile.cachetype", "fileserver");
        assertEquals("redis", cache().type());
        System.setProperty("fileservice.dir", "target/fileservice");
        assertEquals("redis", cache().type());
    }
}
