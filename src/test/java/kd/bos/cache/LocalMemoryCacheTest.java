/*
 * Tests the in-process LocalMemoryCache obtained from the common factory: lookup and replacement
 * by region and type, item caps, the two timeout modes, the off-heap store, monitor counts, and
 * dropping session values when a session ends. Each test uses its own region names, so caches one
 * test creates in the shared factory do not affect another.
 */
package kd.bos.cache;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.util.*;

import javax.servlet.http.HttpSession;

import kd.bos.exception.KDException;

import org.junit.jupiter.api.Test;

class LocalMemoryCacheTest {
    private final CacheFactory factory = CacheFactory.getCommonCacheFactory();

    /**
     * timeToLive true counts the timeout from the write and false from the last access; a timeout
     * of 1 lasts about one second in timeoutFromWriteOrFromLastAccess.
     */
    private static CacheConfigInfo config(int timeout, int maxItemSize, boolean timeToLive) {
        CacheConfigInfo config = new CacheConfigInfo();
        config.setTimeout(timeout);
        config.setMaxItemSize(maxItemSize);
        config.setTimeToLive(timeToLive);
        return config;
    }

    @Test
    void putGetRemoveClear() {
        LocalMemoryCache c = factory.$getOrCreateLocalMemoryCache("local", "t");
        assertSame(c, factory.$getOrCreateLocalMemoryCache("local", "t"));
        Map<String, Object> m = new HashMap<>();
        m.put("f", 1);
        m.put("g", 2);
        c.put("a", "1");
        c.put("b", "2");
        c.put("m", m);
        assertEquals("1", c.get("a"));
        // A multi-key get maps every asked key, with null for a missing one; the TreeMap gives the
        // string a stable order.
        assertEquals("{a=1, b=2, x=null}", new TreeMap<>(c.get("a", "b", "x")).toString());
        assertTrue(c.contains("a"));
        c.remove("a", "b");
        assertFalse(c.contains("a") || c.contains("b"));
        c.removeMapFields("m", "f");
        assertEquals(Collections.singletonMap("g", 2), c.get("m"));
        c.clear();
        assertFalse(c.contains("m"));
    }

    @Test
    void replaceCapLookupAndStatistics() {
        // Looking up without creating returns null until a cache for this region and type exists.
        assertNull(factory.$getLocalMemoryCache("j5b", "t"));
        LocalMemoryCache c = factory.$getOrCreateLocalMemoryCache("j5b", "t");
        c.put("a", "1");
        assertSame(c, factory.$getLocalMemoryCache("j5b", "t"));
        // Replacing gives a new cache without the old entries, here capped at two items.
        LocalMemoryCache r = factory.$createOrReplaceLocalMemoryCache("j5b", "t", config(0, 2, false));
        assertNull(r.get("a"));
        Arrays.asList("a", "b", "c").forEach(k -> r.put(k, k));
        // Three puts into a cap of two leave exactly two entries.
        assertEquals(2, r.get("a", "b", "c").values().stream().filter(Objects::nonNull).count());
        factory.$getOrCreateLocalMemoryCache("j5b", "u").put("a", "1");
        Map<String, Integer> counts = new TreeMap<>();
        for (LocalCacheMonitorInfo info : LocalCacheMonitor.getLocalCacheMonitorInfos()) {
            if (info.getRegion().equals("j5b")) {
                counts.put(info.getType(), info.getCounts());
            }
        }
        // Monitor counts are per region and type: t holds the two entries of the replacing cache,
        // u its one.
        assertEquals("{t=2, u=1}", counts.toString());
    }

    @Test
    void timeoutFromWriteOrFromLastAccess() throws InterruptedException {
        // Traced: at 600 ms both entries live; at 1200 ms the ttl entry, written 1200 ms earlier,
        // is gone, while the idle one was last read at 600 ms; its read at 1200 ms restarts the
        // clock, so it expires only after 1100 ms more.
        LocalMemoryCache ttl = factory.$getOrCreateLocalMemoryCache("j5t", "ttl", config(1, 0, true));
        LocalMemoryCache idle = factory.$getOrCreateLocalMemoryCache("j5t", "idle", config(1, 0, false));
        ttl.put("k", "v");
        idle.put("k", "v");
        Thread.sleep(600);
        assertEquals("v", ttl.get("k"));
        assertEquals("v", idle.get("k"));
        Thread.sleep(600);
        assertNull(ttl.get("k"));
        assertEquals("v", idle.get("k"));
        Thread.sleep(1100);
        assertNull(idle.get("k"));
    }

    @Test
    void offHeapIsApartAndNullRegionThrows() {
        ArrayList<String> value = new ArrayList<>(Arrays.asList("x"));
        LocalMemoryCache off = factory.$getOrCreateLocalMemoryCache("j5o", "t", config(0, 0, false), EhcacheStoreType.OffHeap);
        off.put("k", value);
        assertEquals(value, off.get("k"));
        // The off-heap store returns an equal but distinct object on each get.
        assertNotSame(value, off.get("k"));
        off.put("map", new HashMap<>(Collections.singletonMap("a", 1)));
        off.removeMapFields("map", "a");
        assertEquals(Collections.emptyMap(), off.get("map"));
        // The off-heap cache is separate from the on-heap cache of the same region and type.
        assertFalse(factory.$getOrCreateLocalMemoryCache("j5o", "t").contains("k"));
        assertThrows(KDException.class, () -> factory.$getOrCreateLocalMemoryCache(null, "t"));
    }

    @Test
    void sessionValuesGoWithTheSession() {
        CacheFactoryImpl impl = (CacheFactoryImpl) factory;
        LocalSessionableCache sessions = impl.getLocalSessionableCache();
        sessions.put("s1", "k", "v");
        sessions.put("s2", "k", "w");
        assertEquals("v", sessions.get("s1", "k"));
        // The proxy answers every HttpSession method with s1, so the session id is s1, and
        // destroying it drops only that session's values.
        impl.sessionDestroyed((HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{HttpSession.class}, (p, m, a) -> "s1"));
        assertNull(sessions.get("s1", "k"));
        assertEquals("w", sessions.get("s2", "k"));
    }
}
