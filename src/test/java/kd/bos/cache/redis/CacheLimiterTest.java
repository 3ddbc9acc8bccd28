/*
 * Tests CacheLimiter, which, once init is called, counts cache accesses and their UTF-8 byte sizes
 * per thread. It rejects an access past the configured count or total size, and end logs a warning
 * when a percentage threshold of either maximum is reached. Log output is captured in LOG so those
 * warnings can be checked.
 */
package kd.bos.cache.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.util.Collections;

import kd.bos.exception.KDException;
import kd.bos.thread.ThreadTruck;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CacheLimiterTest {

    private static final String ENABLE = "redisCache.limit.enable";
    private static final StringWriter LOG = new StringWriter();

    static {
        // Attached once for the class, so LOG collects every CacheLimiter message.
        Logger.getLogger(CacheLimiter.class).addAppender(new WriterAppender(new SimpleLayout(), LOG));
    }

    @BeforeEach
    void start() {
        // Clearing the per-thread counters gives each test a fresh start.
        ThreadTruck.put(CacheLimiterConfig.CACHE_ACCESS_COUNT, null);
        ThreadTruck.put(CacheLimiterConfig.CACHE_ACCESS_SIZE, null);
        System.setProperty(ENABLE, "true");
    }

    @AfterEach
    void clear() {
        for (String key : new String[] {ENABLE, CacheLimiterConfig.MAX_COUNT, CacheLimiterConfig.MAX_TOTAL_SIZE,
            CacheLimiterConfig.WARN_THRESHOLD}) {
            System.clearProperty(key);
        }
    }

    @Test
    void countLimit() {
        System.setProperty(CacheLimiterConfig.MAX_COUNT, "2");
        // nothing is counted before init, nor while the switch is off
        CacheLimiter.checkCount();
        System.setProperty(ENABLE, "false");
        CacheLimiter.init();
        System.setProperty(ENABLE, "true");
        CacheLimiter.checkCount();
        // Neither the call before init nor the one after an init with the switch off was counted.
        assertEquals(0, CacheLimiter.currentCount());
        CacheLimiter.init();
        CacheLimiter.checkCount();
        CacheLimiter.checkCountTotalSize("ab");
        // With a maximum of 2, the third access is rejected and not counted.
        KDException e = assertThrows(KDException.class, CacheLimiter::checkCount);
        assertEquals("bos.redisCacheOverMaxCount", e.getErrorCode().getCode());
        assertEquals(2, CacheLimiter.currentCount());
    }

    @Test
    void sizeLimitCountsUtf8KeysAndValues() {
        System.setProperty(CacheLimiterConfig.MAX_TOTAL_SIZE, "10");
        CacheLimiter.init();
        // Traced: é and 中 take 2 and 3 UTF-8 bytes, making 5, and the next 2 bytes make 7; the
        // map's 1 + 2 bytes would reach the maximum of 10, so it is rejected.
        CacheLimiter.checkCountTotalSize("é中");
        CacheLimiter.checkCountTotalSize(new byte[2]);
        KDException e = assertThrows(KDException.class,
            () -> CacheLimiter.checkCountTotalSize(Collections.singletonMap("a", "bc")));
        assertEquals("bos.redisCacheOverMaxTotalSize", e.getErrorCode().getCode());
        CacheLimiter.checkCountTotalByteSize(Collections.singletonMap(new byte[1], new byte[1]));
        // The rejected map still counted as an access, giving 4, but its bytes were not added: 7
        // plus the byte map's 2 is 9.
        assertEquals(9, CacheLimiter.currentSize());
        assertEquals(4, CacheLimiter.currentCount());
    }

    @Test
    void endWarnsFromThresholdBelowMax() {
        System.setProperty(CacheLimiterConfig.MAX_COUNT, "4");
        System.setProperty(CacheLimiterConfig.MAX_TOTAL_SIZE, "100");
        System.setProperty(CacheLimiterConfig.WARN_THRESHOLD, "50");
        CacheLimiter.init();
        // The thresholds are 50% of the maximums, 2 accesses and 50 bytes; one access of 49 bytes
        // stays below both.
        CacheLimiter.checkCountTotalSize(new byte[49]);
        CacheLimiter.end();
        assertEquals("", LOG.toString());
        // end does not reset the counters, so this makes 2 accesses and 50 bytes, reaching both
        // thresholds.
        CacheLimiter.checkCountTotalSize(new byte[1]);
        CacheLimiter.end();
        assertTrue(LOG.toString().contains("access count: 2, warning threshold: 2"), LOG.toString());
        assertTrue(LOG.toString().contains("total size: 50, warning threshold: 50 (Byte)"), LOG.toString());
        // a threshold outside 50..100 counts as 100: no warning below the max
        LOG.getBuffer().setLength(0);
        System.setProperty(CacheLimiterConfig.WARN_THRESHOLD, "101");
        CacheLimiter.end();
        assertEquals("", LOG.toString());
    }
}
