/*
 * Keeps the local caches of different nodes consistent: notifySync publishes after a local change,
 * and one daemon subscriber thread applies other nodes' messages to the regions registered here.
 * The region map, the subscribed flag and the node id are static. Every region in the JVM
 * therefore shares one subscription and one identity. A node also receives its own messages, but
 * it skips them, since the change was already made locally. apply acts on remove, removeMapFields
 * and clear, and ignores any other operation.
 */
package kd.bos.cache.ehcache;

import java.io.Closeable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.cache.CacheConfigKeys;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPubSub;

/**
 * 本地缓存的集群同步：变更操作经默认缓存服务器(redis.serversForCache)的发布订阅通知其他节点。
 * 消息为以空格分隔的URL编码字段：节点标识 操作 区域 类型 参数...；未配置服务器时不同步
 */
public class EhcacheMemoryCacheClusterNotify {

    private static final Log log = LogFactory.getLog(EhcacheMemoryCacheClusterNotify.class);

    static final String CHANNEL = "kd.bos.cache.ehcache.sync";
    /**
     * Random for each JVM, so each running process counts as its own node; apply compares a
     * message's first field with it.
     */
    private static final String NODE_ID = UUID.randomUUID().toString();
    private static final long RESUBSCRIBE_DELAY_MILLIS = 5000;

    private static final Map<String, EhcacheSessionlessCache> regions = new ConcurrentHashMap<>();
    /**
     * Guarded by register's lock, and set before the thread starts, so a later register never
     * starts a second subscriber.
     */
    private static boolean subscribed;

    /**
     * An absent or blank server property means no cluster sync: notifySync returns at once and
     * register never subscribes.
     */
    private static String getUrl() {
        String url = System.getProperty(CacheConfigKeys.getSessionlessConfigKey(null));
        return url == null || url.trim().isEmpty() ? null : url;
    }

    /**
     * 登记区域缓存以接收其他节点的变更，首次有服务器时开始订阅
     */
    static synchronized void register(String region, EhcacheSessionlessCache cache) {
        // A later registration under the same region name replaces the earlier one.
        regions.put(region, cache);
        String url = getUrl();
        if (!subscribed && url != null) {
            subscribed = true;
            // The server URL is fixed by the first registration that finds one configured.
            Thread thread = new Thread(() -> subscribe(url), "local-cache-cluster-notify");
            thread.setDaemon(true);
            thread.start();
        }
    }

    public static void notifySync(String operation, String region, String type, Object... args) {
        String url = getUrl();
        if (url == null) {
            return;
        }
        List<String> fields = new ArrayList<>(Arrays.asList(NODE_ID, operation, region, type));
        for (Object arg : args) {
            // Array arguments are flattened one level. notifySync("remove", "r", "t", new
            // String[]{"k1", "k2"}) sends the node id, remove, r, t, k1 and k2 as six fields.
            for (Object field : arg instanceof Object[] ? (Object[]) arg : new Object[]{arg}) {
                fields.add(String.valueOf(field));
            }
        }
        JedisClient client = RedisFactory.getJedisClient(url);
        try {
            // URL encoding turns a space inside a key into +, so it cannot break the
            // space-separated split in apply.
            client.publish(CHANNEL, fields.stream().map(f -> code(f, true)).collect(Collectors.joining(" ")));
        } catch (Exception e) {
            // 本地操作已完成，通知失败只记录
            log.error("local cache cluster notify failed: " + operation + " " + region + " " + type, e);
        } finally {
            client.close();
        }
    }

    private static void subscribe(String url) {
        // subscribe blocks for as long as the subscription lasts. If it returns, the loop
        // subscribes again at once. If it fails, the loop waits five seconds first, and an
        // interrupt during that wait ends the thread.
        while (true) {
            JedisPubSub listener = new JedisPubSub() {
                @Override
                public void onMessage(String channel, String message) {
                    try {
                        // Catching here keeps one unusable message from ending the subscription.
                        apply(message);
                    } catch (RuntimeException e) {
                        log.error("local cache cluster message not applied: " + message, e);
                    }
                }
            };
            try (Closeable client = (Closeable) RedisFactory.$getJedisClientOriginal(url)) {
                if (client instanceof JedisCluster) {
                    ((JedisCluster) client).subscribe(listener, CHANNEL);
                } else {
                    ((Jedis) client).subscribe(listener, CHANNEL);
                }
            } catch (Exception e) {
                log.error("local cache cluster subscription lost, subscribing again", e);
                try {
                    Thread.sleep(RESUBSCRIBE_DELAY_MILLIS);
                } catch (InterruptedException ie) {
                    return;
                }
            }
        }
    }

    private static void apply(String message) {
        // The -1 limit keeps trailing empty fields, so an empty key sent last still arrives as an
        // argument.
        String[] fields = Arrays.stream(message.split(" ", -1)).map(f -> code(f, false)).toArray(String[]::new);
        // A message from this node, an unknown region or an unknown type all leave cache null, so
        // the message is ignored.
        EhcacheSessionlessCache region = NODE_ID.equals(fields[0]) ? null : regions.get(fields[2]);
        EhcacheSessionlessCacheWrapper cache = region == null ? null : region.getCaches().get(fields[3]);
        if (cache == null) {
            return;
        }
        String[] args = Arrays.copyOfRange(fields, 4, fields.length);
        if ("remove".equals(fields[1])) {
            for (String key : args) {
                cache.remove(key); // remove(String) of one key does not notify
            }
        } else if ("removeMapFields".equals(fields[1])) {
            // The first argument is the map's key and the rest are its fields.
            cache._removeMapFields(args[0], Arrays.copyOfRange(args, 1, args.length));
        } else if ("clear".equals(fields[1])) {
            cache.clearWithOutNotify();
        }
    }

    private static String code(String field, boolean encode) {
        try {
            return encode ? URLEncoder.encode(field, "UTF-8") : URLDecoder.decode(field, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
