/*
 * Checks the cluster notification of local memory caches over Redis pub/sub on CHANNEL, using the
 * server named by the redis.serversForCache property. A message reads as sender id, operation,
 * region, type and arguments. Changes published by another node are applied to this node's cache,
 * and this node's own changes are published under its id. A second Jedis connection plays the
 * other node, and a subscriber thread captures what this node sends.
 */
package kd.bos.cache.ehcache;

import static kd.bos.cache.ehcache.EhcacheMemoryCacheClusterNotify.CHANNEL;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.redis.RedisFactory;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;

class EhcacheMemoryCacheClusterNotifyTest {
    private static final String URL = System.getProperty("redis.serversForCache");
    /**
     * A fresh region per run keeps messages from other runs or tests from matching.
     */
    private final String region = "notify-" + System.nanoTime();

    private LocalMemoryCache cache() {
        LocalMemoryCache c = CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(region, "t");
        Map<String, Object> m = new HashMap<>();
        m.put("f", 1);
        c.put("a", 1);
        c.put("b", 2);
        c.put("m", m);
        return c;
    }

    // as another node, until this node shows the change (its subscription may start late)
    private void fromOtherNode(Jedis other, String message, BooleanSupplier applied) throws InterruptedException {
        // Up to 50 tries 100 ms apart, about five seconds in all; $r in the message is replaced by
        // the region.
        for (int i = 0; i < 50 && !applied.getAsBoolean(); i++) {
            other.publish(CHANNEL, "other " + message.replace("$r", region));
            Thread.sleep(100);
        }
        assertTrue(applied.getAsBoolean(), message);
    }

    @Test
    void changesReachTheOtherNode() throws Exception {
        LocalMemoryCache c = cache();
        BlockingQueue<String> got = new LinkedBlockingQueue<>();
        JedisPubSub listener = new JedisPubSub() {
            @Override
            public void onSubscribe(String channel, int count) {
                got.add("subscribed");
            }

            @Override
            public void onMessage(String channel, String message) {
                got.add(message);
            }
        };
        try (Jedis other = (Jedis) RedisFactory.$getJedisClientOriginal(URL)) {
            fromOtherNode(other, "remove $r t a", () -> !c.contains("a"));
            fromOtherNode(other, "removeMapFields $r t m f", () -> ((Map<?, ?>) c.get("m")).isEmpty());
            fromOtherNode(other, "clear $r t", () -> !c.contains("b"));
            // subscribe blocks its connection until unsubscribed, so it runs on its own thread.
            new Thread(() -> {
                try (Jedis jedis = (Jedis) RedisFactory.$getJedisClientOriginal(URL)) {
                    jedis.subscribe(listener, CHANNEL);
                }
            }).start();
            // Waiting for the subscription first keeps the message sent by the next remove from
            // being missed.
            assertEquals("subscribed", got.poll(5, SECONDS));
            c.remove("x");
            String sent;
            // Messages for other regions are skipped until this test's remove arrives.
            do {
                sent = got.poll(5, SECONDS);
            } while (sent != null && !sent.contains(region));
            String id = sent.split(" ")[0];
            assertEquals(id + " remove " + region + " t x", sent);
            // this node's own message is ignored; messages are applied in order
            c.put("y", 1);
            other.publish(CHANNEL, id + " remove " + region + " t y");
            // z is put after the y message was published, so once z's removal shows, the y message
            // has already been handled and y can be checked.
            c.put("z", 1);
            fromOtherNode(other, "remove $r t z", () -> !c.contains("z"));
            assertTrue(c.contains("y"));
        } finally {
            // Unsubscribing ends the blocking subscribe and lets its thread finish.
            listener.unsubscribe();
        }
    }
}
