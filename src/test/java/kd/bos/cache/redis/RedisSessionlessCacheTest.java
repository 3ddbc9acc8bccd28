/*
 * Integration tests for the Redis-backed sessionless cache on the server named by
 * redis.serversForCache. They cover each operation's effect and expiry, per-region servers and
 * wrappers, value and return size limits, the access limiter, a failing connection, and pipelined
 * mode. Keys use the rds: prefix.
 */
package kd.bos.cache.redis;

import static java.util.Collections.singletonList;
import static java.util.Collections.singletonMap;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.Cacheable;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.WrapperBuilder;
import kd.bos.exception.KDException;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import redis.clients.jedis.util.SafeEncoder;

class RedisSessionlessCacheTest {

    static final String URL = System.getProperty("redis.serversForCache");
    final CacheFactory f = CacheFactory.getCommonCacheFactory();
    final DistributeSessionlessCache c = f.getDistributeSessionlessCache();

    /** bigkeywarpper in test resources. */
    public static class Wrap implements WrapperBuilder.WrapperCreator {
        /**
         * Only the rds_wrapped region is wrapped.
         */
        public boolean isSupport(String region) {
            return "rds_wrapped".equals(region);
        }

        /**
         * The given cache is not used; a new RedisSessionlessNoTraceCache serves the region
         * instead.
         */
        public DistributeSessionlessCache wrapper(String region, DistributeSessionlessCache cache) {
            return new RedisSessionlessNoTraceCache(region);
        }
    }

    static byte[] b(String s) {
        return SafeEncoder.encode(s);
    }

    static String code(Executable call) {
        return assertThrows(KDException.class, call).getErrorCode().getCode();
    }

    @Test
    void everyCallReachesRedisAndTimedWritesExpire() throws Exception {
        String k = "rds:calls:";
        // Clears a list left by an earlier run, so the list counts below start from zero.
        c.remove(k + "l");
        c.put(k + "s", "v");
        assertEquals("v", c.get(k + "s"));
        c.put(k + "t", "v", 1);
        assertEquals(1, c.inc(k + "n", 1));
        assertEquals(0, c.dec(k + "n", 1));
        // Traced list: a,d gives 2; inserting b,c at index 1 gives a,b,c,d, so 4; removing index 0
        // leaves b,c,d; setting index 2 gives b,c,e; removing at index 1 leaves b,e.
        assertEquals(2, c.addList(k + "l", new String[]{"a", "d"}));
        assertEquals(4, c.insertList(k + "l", 1, new String[]{"b", "c"}));
        c.removeListObject(k + "l", 0);
        c.setListObject(k + "l", 2, "e");
        c.removeListObjects(k + "l", 1, 1);
        assertArrayEquals(new String[]{"b", "e"}, c.getList(k + "l"));
        // A range past the end is clipped, returning only e.
        assertArrayEquals(new String[]{"e"}, c.getList(k + "l", 1, 5));
        assertEquals("b", c.getListObject(k + "l", 0));
        assertEquals(2, c.getListLength(k + "l"));
        // resetList replaces the contents with x and sets a one-second expiry, which the later
        // insert keeps, as the final exists check shows.
        c.addList(k + "tl", new String[]{"a"}, 1000, TimeUnit.MILLISECONDS);
        c.resetList(k + "tl", new String[]{"x"}, 1);
        c.insertList(k + "tl", 0, new String[]{"w"});
        assertArrayEquals(new String[]{"w", "x"}, c.getList(k + "tl"));
        c.addToSet(k + "z", new String[]{"a", "b"}, 1);
        c.removeSetValues(k + "z", new String[]{"a"});
        assertArrayEquals(new String[]{"b"}, c.getSetValues(k + "z"));
        c.put(k + "h", singletonMap("f", "v"), 1);
        c.put(k + "h", "g", "w", 1);
        // eval runs a Lua script with the listed keys as KEYS; this one reads field g back.
        assertEquals("w", c.eval(k + "h", "return redis.call('hget', KEYS[1], 'g')", singletonList(k + "h")));
        c.hset(k + "b", b("f"), b("v"), 1);
        c.hmset(k + "b", singletonMap(b("g"), b("w")), 1);
        assertArrayEquals(b("w"), c.hget(k + "b", b("g")));
        assertEquals(2, c.hgetAll(k + "b").size());
        c.put(b(k + "y"), b("v"), 1);
        assertArrayEquals(b("v"), c.get(b(k + "y")));
        Thread.sleep(1100);
        // After 1100 ms none of the seven keys exists, so the Lua exists total is 0.
        assertEquals(0L, c.eval(k, "return redis.call('exists', unpack(KEYS))",
                Arrays.asList(k + "t", k + "n", k + "tl", k + "z", k + "h", k + "b", k + "y")));
        // An absent list has length 0.
        c.remove(k + "l");
        assertEquals(0, c.getListLength(k + "l"));
    }

    @Test
    void regionsReachTheirOwnServerOrWrapper() {
        // The /2 suffix sends rds_db2 to database 2, while the blank value for rds_blank falls
        // back to the default server, so its value is read through c.
        System.setProperty("redis.serversForCache.rds_db2", URL + "/2");
        System.setProperty("redis.serversForCache.rds_blank", " ");
        f.getDistributeSessionlessCache("rds_db2").put("rds:db", "2");
        f.getDistributeSessionlessCache("rds_blank").put("rds:db", "0");
        // A direct client checks database 2 and deletes the key so later runs start clean.
        JedisClient db2 = RedisFactory.getJedisClient(URL + "/2");
        assertEquals("2", db2.get("rds:db"));
        db2.del("rds:db");
        db2.close();
        assertEquals("0", c.get("rds:db"));
        assertInstanceOf(RedisSessionlessNoTraceCache.class, f.getDistributeSessionlessCache("rds_wrapped"));
    }

    @Test
    void limitsRejectOversizedValuesAndReads() {
        // Written before the limits are set, so only the later read meets them.
        c.put("rds:big", "12345");
        System.setProperty("redisCache.limit.maxValueSize", "4");
        System.setProperty("cache.limit.maxReturnValue", "5");
        try {
            // 5 bytes exceed the 4-byte value limit, as do the hash field and value at 1 + 4
            // bytes, and a rejected put writes nothing.
            assertEquals("bos.redisCacheOverMaxSize", code(() -> c.put("rds:big2", "12345")));
            assertEquals("bos.redisCacheOverMaxSize", code(() -> c.hset("rds:big2", b("f"), b("1234"))));
            assertNull(c.get("rds:big2"));
            // The return limit is exclusive, so reading the stored 5 bytes against a limit of 5
            // fails.
            assertEquals("bos.cache.cacheReturnValueTooBig", code(() -> c.get("rds:big")));
        } finally {
            System.clearProperty("redisCache.limit.maxValueSize");
            System.clearProperty("cache.limit.maxReturnValue");
        }
    }

    @Test
    void limiterCountsTracedWritesOnly() {
        System.setProperty("redisCache.limit.enable", "true");
        System.setProperty("redisCache.limit.maxCount", "2");
        try {
            // Starts counting on this thread with a maximum of 2 accesses.
            CacheLimiter.init();
            c.put("rds:n", "1");
            c.inc("rds:n", 5);
            // The cache from getDistributeSessionlessCache(false) is not counted, so after the put
            // and the inc the next traced put is the third access and is rejected, and the value
            // stays 2.
            f.getDistributeSessionlessCache(false).put("rds:n", "2");
            assertEquals("bos.redisCacheOverMaxCount", code(() -> c.put("rds:n", "3")));
            assertEquals("2", c.get("rds:n"));
        } finally {
            System.clearProperty("redisCache.limit.enable");
        }
    }

    @Test
    void stoppedServerGivesRedisNotAvailable() {
        // The error from a failing connection names the operation and its keys.
        System.setProperty("redis.serversForCache.rds_dead", "127.0.0.1:1");
        KDException e = assertThrows(KDException.class, () -> f.getDistributeSessionlessCache("rds_dead").inc("rds:dead", 1));
        assertEquals("bos.redisNotAvailable", e.getErrorCode().getCode());
        assertTrue(e.getMessage().contains(":[inc][keys=>rds:dead]"), e.getMessage());
    }

    @Test
    void pipelinedWritesShowAfterSync() {
        // Counts clients opened minus closed, through a proxy that decrements on close.
        AtomicInteger open = new AtomicInteger();
        DistributeSessionlessCache p = new RedisSessionlessCache("rds_pipe") {
            @Override
            protected JedisClient createJedisClient() {
                JedisClient client = super.createJedisClient();
                open.incrementAndGet();
                return (JedisClient) Proxy.newProxyInstance(JedisClient.class.getClassLoader(), new Class<?>[]{JedisClient.class},
                    (proxy, m, a) -> {
                        if ("close".equals(m.getName())) {
                            open.decrementAndGet();
                        }
                        return m.invoke(client, a);
                    });
            }
        };
        c.remove("rds:p2");
        ((Cacheable) p).pipelinedMode();
        try {
            // In pipelined mode writes are queued, so p1 is not visible through c until the sync.
            p.put("rds:p1", "a");
            p.addList("rds:p2", new String[]{"x"});
            assertNull(c.get("rds:p1"));
            // Replies come back in call order: OK for the put and 1 for the list length after the
            // push.
            assertEquals(Arrays.asList("OK", 1L), ((Cacheable) p).syncAndReturn());
            assertEquals("a", c.get("rds:p1"));
        } finally {
            ((Cacheable) p).singleMode();
            // The finally first restores single mode, so the cache is not left pipelined if an
            // assertion fails.
            c.remove("rds:p1");
        }
        // Every client a mode switch or sync takes is closed again once back in single mode.
        ((Cacheable) p).pipelinedMode();
        ((Cacheable) p).singleMode();
        assertEquals(0, open.get());
    }
}
