/*
 * Checks that a value put under a session key and field is read back, and that removing the
 * session key makes its fields read as null.
 */
package kd.bos.cache.redis;

import static org.junit.jupiter.api.Assertions.*;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionableCache;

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
}
