/*
 * Tests CacheValueLimiter, which measures cache values in UTF-8 bytes against a per-value maximum,
 * global or for a region, and against a total for maps and lists, throwing
 * bos.redisCacheOverMaxSize when either is exceeded. Limits are read from system properties at
 * check time, and the encode methods return the encoded bytes whether or not checking is on.
 */
package kd.bos.cache.redis;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class CacheValueLimiterTest {

    private static final String ENABLE = "redisCache.limit.enable";
    private static final String MAX = "redisCache.limit.maxValueSize";
    private static final String R1_MAX = "redisCache.r1.limit.maxValueSize";
    private static final String MAX_COLLECTION = "redisCache.limit.maxCollectionValueSize";
    private static final byte[] KEY = "k".getBytes(UTF_8);

    @AfterEach
    void clear() {
        for (String key : new String[] {ENABLE, MAX, R1_MAX, MAX_COLLECTION}) {
            System.clearProperty(key);
        }
    }

    /**
     * Asserts the error code and returns the message so callers can check its exact text.
     */
    private static String rejected(Executable call) {
        KDException e = assertThrows(KDException.class, call);
        assertEquals("bos.redisCacheOverMaxSize", e.getErrorCode().getCode());
        return e.getMessage();
    }

    @Test
    void globalAndRegionValueLimits() {
        System.setProperty(MAX, "6");
        CacheValueLimiter global = CacheValueLimiter.getLimiter(null);
        CacheValueLimiter r1 = CacheValueLimiter.getLimiter("r1");
        // The limit is inclusive: 6 bytes pass and 7 fail; 中中中 is 9 UTF-8 bytes though only 3
        // characters.
        global.checkStringValue("k", "abcdef");
        assertEquals("the cache value of the key=>k is over the maximum value size(6 bytes).",
            rejected(() -> global.checkStringValue("k", "abcdefg")));
        rejected(() -> global.checkStringValue("k", "中中中"));
        rejected(() -> global.checkByteValue(KEY, new byte[7]));
        // Set after r1's limiter was fetched and still applied, so the limit is read on each
        // check; it binds r1 only.
        System.setProperty(R1_MAX, "3");
        rejected(() -> r1.checkStringValue("k", "abcd"));
        global.checkStringValue("k", "abcd");
        // a region value that is not plain digits falls back to the global one
        System.setProperty(R1_MAX, "-1");
        r1.checkStringValue("k", "abcd");
    }

    @Test
    void mapAndListTotals() {
        System.setProperty(MAX, "4");
        System.setProperty(MAX_COLLECTION, "10");
        CacheValueLimiter limiter = CacheValueLimiter.getLimiter("");
        Map<String, String> map = new HashMap<>();
        // Each entry counts its field and its value: a plus 中 is 4 bytes, two entries make 8
        // within the total of 10, and three make 12, over it.
        map.put("a", "中");
        map.put("b", "中");
        assertEquals(2, limiter.checkAndEncodeMapValue("h", map).size());
        map.put("c", "中");
        rejected(() -> limiter.checkAndEncodeMapValue("h", map));
        // ab plus 中 is 5 bytes, over the per-entry 4 even though the value alone is 3.
        assertEquals("the cache value of the key=>h,field=>ab is over the maximum value size(4 bytes).",
            rejected(() -> limiter.checkAndEncodeMapValue("h", Collections.singletonMap("ab", "中"))));
        Map<byte[], byte[]> bytes = new HashMap<>();
        // Byte entries total 4 + 4 = 8, and the third entry's 3 bytes make 11, over 10.
        bytes.put(new byte[1], new byte[3]);
        bytes.put(new byte[2], new byte[2]);
        limiter.checkByteMapValue(KEY, bytes);
        bytes.put(new byte[3], new byte[0]);
        rejected(() -> limiter.checkByteMapValue(KEY, bytes));
        // Three 中 make 9 bytes and four make 12; an element over 4 bytes is reported with its
        // index.
        assertEquals(3, limiter.checkAndEncodeListValue("l", new String[] {"中", "中", "中"}).length);
        rejected(() -> limiter.checkAndEncodeListValue("l", new String[] {"中", "中", "中", "中"}));
        assertEquals("the cache value of the key=>l[1] is over the maximum value size(4 bytes).",
            rejected(() -> limiter.checkAndEncodeListValue("l", new String[] {"a", "中中"})));
        // checkListSize compares the given size with the collection total.
        rejected(() -> limiter.checkListSize("l", 11));
    }

    @Test
    void switchedOff() {
        System.setProperty(MAX, "1");
        System.setProperty(MAX_COLLECTION, "1");
        System.setProperty(ENABLE, "false");
        CacheValueLimiter limiter = CacheValueLimiter.getLimiter("r1");
        // With the switch off nothing is rejected, but values are still encoded: cd gives 2 bytes.
        limiter.checkStringValue("k", "abc");
        assertEquals(2, limiter.checkAndEncodeMapValue("h", Collections.singletonMap("ab", "cd")).values()
            .iterator().next().length);
        assertEquals(2, limiter.checkAndEncodeListValue("l", new String[] {"a", "b"}).length);
        limiter.checkListSize("l", 2);
    }
}
