/*
 * Needs a local Redis. Database 3 is filled with keys of each type, and then the first use of the
 * session cache URL starts the backend check a few seconds later. The test checks that only
 * collections without an expiry get the configured timeout.
 */
package kd.bos.cache.redis.backendcheck;

import static org.junit.jupiter.api.Assertions.*;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.cache.CacheFactory;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

class RedisBackendCheckServiceTest {

    @Test
    void firstCacheOnAUrlGivesCollectionsWithoutExpiryTheTimeout() throws Exception {
        // database 3 is this test's own: the scan changes every key in it
        System.setProperty("redis.serversForSession", "127.0.0.1:6379/3");
        // Turns on the ttl check with a timeout of 500 s.
        System.setProperty("redis.backendcheck.ttl.enable", "true");
        System.setProperty("redis.backendcheck.ttl.second", "500");
        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            jedis.select(3);
            jedis.rpush("sessfifo:l", "a");
            jedis.zadd("sessfifo:z", 1, "a");
            jedis.set("sessfifo:str", "a");
            jedis.hset("sessfifo:hx", "f", "a");
            // This hash already expires, in 1000 s, so the check must leave its ttl as it is.
            jedis.expire("sessfifo:hx", 1000L);
            // more sets than one script can take (Lua allows 200 locals)
            for (int i = 0; i < 250; i++) {
                jedis.sadd("sessfifo:s" + i, "a");
            }
            // set just before the first use of the URL: a start time already passed waits a day
            System.setProperty("redis.backendcheck.startat",
                    new SimpleDateFormat("HH:mm:ss").format(new Date(System.currentTimeMillis() + 3000)));
            // the session cache's hash is the first use of the URL
            CacheFactory.getCommonCacheFactory().$getDistributeSessionableCache().put("sessfifo:h", "f", "a");
            // Polls for up to 100 × 250 ms = 25 s until the hash gets an expiry, which covers the
            // 3 s delay before the check starts.
            for (int i = 0; i < 100 && jedis.ttl("sessfifo:h") < 0; i++) {
                Thread.sleep(250);
            }
            for (String key : new String[]{"sessfifo:h", "sessfifo:l", "sessfifo:z", "sessfifo:s0", "sessfifo:s249"}) {
                // A ttl between 400 and 500 leaves room for the time spent since the check set
                // 500.
                assertTrue(jedis.ttl(key) > 400 && jedis.ttl(key) <= 500, key);
            }
            // A plain string is not a collection and keeps no expiry, which Redis reports as -1.
            assertEquals(-1L, jedis.ttl("sessfifo:str"));
            assertTrue(jedis.ttl("sessfifo:hx") > 900);
            // Removes every test key so that the next run starts from the same state.
            jedis.del(jedis.keys("sessfifo:*").toArray(new String[0]));
        }
    }
}
