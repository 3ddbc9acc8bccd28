/*
 * Needs a live Redis at the redis.serversForCache URL. The test checks that the distributed cache
 * sends whitelisted keys to database 1 of the same server and all other keys to the main database.
 * The static block must set the properties before the cache factory is first used. The test then
 * watches the server with MONITOR to see which commands a hash put sends. Finally it changes the
 * settings while running to check that the cache follows them without a restart.
 */
package kd.bos.cache.redis;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;
import kd.bos.util.ConfigurationUtil;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.Client;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisMonitor;

class XCacheWhiteListCacheWrapperTest {

    static final String URL = System.getProperty("redis.serversForCache");

    static {
        System.setProperty("xcache.client.enable", "true");
        System.setProperty("xcache.autoSwitch.enable", "true");
        // The Java string is rds_user_*;rds_order_\;x. ";" separates entries and "\;" stands for a
        // literal semicolon, so the second entry is the key "rds_order_;x", as the put of that key
        // below expects.
        System.setProperty("xcache.client.whitelist", "rds_user_*;rds_order_\\;x");
        System.setProperty("xcache.client.serversForCache", URL + "/1");
    }

    @Test
    void whiteListedKeysGoToXCacheAndFollowLiveConfig() throws Exception {
        DistributeSessionlessCache c = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
        // One client for each database, so the test can read back where each put went.
        JedisClient r = RedisFactory.getJedisClient(URL), x = RedisFactory.getJedisClient(URL + "/1"),
                x2 = RedisFactory.getJedisClient(URL + "/2");
        c.put("rds_user_1", "x", 9);
        c.put("rds_order_;x", "x", 9);
        c.put("rds_item_1", "r", 9);
        assertEquals("x", x.get("rds_user_1"));
        assertEquals("x", x.get("rds_order_;x"));
        assertEquals("r", r.get("rds_item_1"));
        // Reading through the cache finds the whitelisted value in database 1.
        assertEquals("x", c.get("rds_user_1"));

        // MONITOR blocks the connection it runs on, so it uses its own raw Jedis on a separate
        // thread. Closing that connection after the put ends the monitor, and whatever the thread
        // throws then is dropped.
        Jedis m = (Jedis) RedisFactory.$getJedisClientOriginal(URL);
        List<String> seen = new CopyOnWriteArrayList<>();
        CountDownLatch on = new CountDownLatch(1);
        new Thread(() -> {
            try {
                m.monitor(new JedisMonitor() {
                    // The latch is released once the monitor starts, and the test waits for it so
                    // that the put's commands are not missed.
                    public void proceed(Client client) {
                        on.countDown();
                        super.proceed(client);
                    }

                    public void onCommand(String s) {
                        // Keeps only the commands for rds_user_2, in lower case so the command
                        // names match however they are written.
                        if (s.contains("rds_user_2")) {
                            seen.add(s.toLowerCase());
                        }
                    }
                });
            } catch (Exception closed) {
            }
        }).start();
        assertTrue(on.await(5, TimeUnit.SECONDS));
        c.put("rds_user_2", Collections.singletonMap("f", "v"), 1);
        // Waits at most 200 × 10 ms = 2 s for the expire command. MONITOR quotes every argument,
        // hence the quote marks in the match.
        for (int i = 0; i < 200 && seen.stream().noneMatch(s -> s.contains("\"expire\"")); i++) {
            Thread.sleep(10);
        }
        m.close();
        // The map is expected to go as a plain hset. MONITOR marks commands run from a Lua script
        // with "lua", so none must appear.
        assertTrue(seen.stream().anyMatch(s -> s.contains("\"hset\"")), seen::toString);
        assertTrue(seen.stream().noneMatch(s -> s.contains("lua")), seen::toString);

        // With xcache turned off, even a whitelisted key goes to the main database.
        ConfigurationUtil.set("xcache.client.enable", "false");
        c.put("rds_user_3", "r", 9);
        ConfigurationUtil.set("xcache.client.enable", "true");
        // The new URL is followed at once: the next put lands in database 2.
        ConfigurationUtil.set("xcache.client.serversForCache", URL + "/2");
        c.put("rds_user_4", "2", 9);
        assertEquals("r", r.get("rds_user_3"));
        assertEquals("2", x2.get("rds_user_4"));
    }
}
