/*
 * Tests how CacheConfigKeys builds region config keys and reads them from system properties with a
 * global fallback, how the XCache white list is split, the return value limit enforced through
 * CacheReturnValueCheckUtil, and TempFileCacheType.of parsing. Every property a test sets is
 * cleared after each test so none leaks into the next.
 */
package kd.bos.cache;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Locale;

import kd.bos.cache.redis.CacheReturnValueCheckUtil;
import kd.bos.exception.KDException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CacheConfigKeysTest {

    private static final String XCACHE = CacheConfigKeys.XCACHE_SESSIONLESS;

    @AfterEach
    void clear() {
        // The r1 region key is cleared too, because xcacheUrlFallsBackToGlobalKey sets it.
        for (String key : new String[] {XCACHE, XCACHE + ".r1", CacheConfigKeys.XCACHE_WHITE_LIST,
            CacheConfigKeys.MAX_RETURN_VALUE_CONFIG_KEY}) {
            System.clearProperty(key);
        }
    }

    @Test
    void regionKeys() {
        assertEquals("redis.serversForCache", CacheConfigKeys.getSessionlessConfigKey(null));
        assertEquals("redis.serversForCache.r1", CacheConfigKeys.getSessionlessConfigKey("r1"));
        // A blank region counts as none and gives the bare key, as null does; any other region is
        // appended after a dot.
        assertEquals(XCACHE, CacheConfigKeys.getXCacheSessionlessConfigKey(" "));
        assertEquals(XCACHE + ".r1", CacheConfigKeys.getXCacheSessionlessConfigKey("r1"));
    }

    @Test
    void xcacheUrlFallsBackToGlobalKey() {
        assertNull(CacheConfigKeys.getXCacheUrl("r1"));
        System.setProperty(XCACHE, "127.0.0.1:6379");
        assertEquals("127.0.0.1:6379", CacheConfigKeys.getXCacheUrl("r1"));
        // Only a region key counts as configuration here: the global URL alone serves r1 but does
        // not make this true.
        assertFalse(CacheConfigKeys.hasXCacheConfiguration("r1"));
        // A blank region value is ignored and the global URL is used.
        System.setProperty(XCACHE + ".r1", " ");
        assertEquals("127.0.0.1:6379", CacheConfigKeys.getXCacheUrl("r1"));
        System.setProperty(XCACHE + ".r1", "127.0.0.1:6379/1");
        assertEquals("127.0.0.1:6379/1", CacheConfigKeys.getXCacheUrl("r1"));
    }

    @Test
    void whiteListSplitsOnUnescapedSemicolons() {
        assertArrayEquals(new String[0], CacheConfigKeys.getXCacheWhiteList());
        // Traced: " a* " is trimmed to a*, b\;c keeps its escaped semicolon as b;c, the empty and
        // blank items are dropped, and the final lone backslash yields nothing.
        System.setProperty(CacheConfigKeys.XCACHE_WHITE_LIST, " a* ;b\\;c;;  ;\\");
        assertArrayEquals(new String[] {"a*", "b;c"}, CacheConfigKeys.getXCacheWhiteList());
    }

    @Test
    void returnValueLimit() {
        // The default is 500 * 1024 * 1024 bytes; a value such as 1k that is not a plain number
        // leaves the default in force.
        assertEquals(524288000L, CacheConfigKeys.getReturnValueLimit());
        System.setProperty(CacheConfigKeys.MAX_RETURN_VALUE_CONFIG_KEY, "1k");
        assertEquals(524288000L, CacheConfigKeys.getReturnValueLimit());
        System.setProperty(CacheConfigKeys.MAX_RETURN_VALUE_CONFIG_KEY, "2048");
        // The limit is exclusive: 2047 passes and 2048 is rejected, with both sizes also shown in
        // KB.
        CacheReturnValueCheckUtil.check(2047);
        KDException e = assertThrows(KDException.class, () -> CacheReturnValueCheckUtil.check(2048));
        assertEquals("bos.cache.cacheReturnValueTooBig", e.getErrorCode().getCode());
        assertEquals("[bos.cache.cacheReturnValueTooBig]: The return data is too large; it needs to be less than "
            + "2048(2.00KB), but it's actually 2048(2.00KB).", e.getMessage());
    }

    @Test
    void tempFileCacheTypeOf() {
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr"));
        try {
            assertEquals(TempFileCacheType.DISK, TempFileCacheType.of("DISK"));
        } finally {
            Locale.setDefault(locale);
        }
        // Null defaults to FILE_SERVER, splitredis maps to REDIS, and mock is refused.
        assertEquals(TempFileCacheType.FILE_SERVER, TempFileCacheType.of(null));
        assertEquals(TempFileCacheType.REDIS, TempFileCacheType.of("splitredis"));
        assertThrows(IllegalArgumentException.class, () -> TempFileCacheType.of("mock"));
    }
}
