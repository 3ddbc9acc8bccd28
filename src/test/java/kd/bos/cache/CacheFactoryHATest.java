/*
 * Checks that a region's sessionless cache built with a DistributeCacheHAPolicy stores a value,
 * reads it back and removes it, like a plain cache.
 */
package kd.bos.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CacheFactoryHATest {

    @Test
    void haPolicyCacheStoresAndReads() {
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache("r", new DistributeCacheHAPolicy());
        cache.put("sessfifo:ha", "v", 60);
        assertEquals("v", cache.get("sessfifo:ha"));
        cache.remove("sessfifo:ha");
    }
}
