package kd.bos.cache.redis;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionableCache;
import kd.bos.exception.KDException;

import org.junit.jupiter.api.Test;

class RedisSessionableCacheTest {

    private final DistributeSessionableCache cache = CacheFactory.getCommonCacheFactory().$getDistributeSessionableCache();

    @Test
    void valueIsReadBackUntilTheSessionIsRemoved() {
        cache.put("sessfifo:s1", "k", "v");
        assertEquals("v", cache.get("sessfifo:s1", "k"));
        cache.remove("sessfifo:s1");
        assertNull(cache.get("sessfifo:s1", "k"));
    }

    @Test
    void pipelinedCommandsAnswerAtSync() {
        RedisSessionableCache piped = (RedisSessionableCache) cache;
        piped.pipelinedMode();
        piped.put("sessfifo:s2", "k", "v");
        assertNull(piped.get("sessfifo:s2", "k"));
        piped.remove("sessfifo:s2");
        assertEquals(Arrays.asList(1L, "v", 1L), piped.syncAndReturn());
        piped.singleMode();
        assertNull(piped.get("sessfifo:s2", "k"));
    }

    @Test
    void unreachableServerGivesRedisNotAvailable() {
        System.setProperty("redis.serversForSession", "127.0.0.1:1");
        try {
            KDException e = assertThrows(KDException.class, () -> cache.get("sessfifo:s3", "k"));
            assertEquals("bos.redisNotAvailable", e.getErrorCode().getCode());
        } finally {
            System.setProperty("redis.serversForSession", "127.0.0.1:6379");
        }
    }
}
