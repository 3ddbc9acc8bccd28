/*
 * Checks that the factory's FIFO cache returns queued values in the order offered, and gives null
 * once the queue under that key is empty.
 */
package kd.bos.cache.fifo;

import static org.junit.jupiter.api.Assertions.*;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.FIFOCache;

import org.junit.jupiter.api.Test;

class RedisFIFOCacheTest {

    @Test
    void pollGivesTheOldestThenNull() {
        FIFOCache fifo = CacheFactory.getCommonCacheFactory().getFIFOCache();
        fifo.offer("sessfifo:q", "x");
        fifo.offer("sessfifo:q", "y");
        assertEquals("x", fifo.poll("sessfifo:q"));
        assertEquals("y", fifo.poll("sessfifo:q"));
        assertNull(fifo.poll("sessfifo:q"));
    }
}
