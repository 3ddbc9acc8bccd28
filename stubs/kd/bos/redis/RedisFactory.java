/*
 * Stand-in for the platform's Redis factory. URLs are "host:port[/db]", several nodes separated by
 * commas. getJedisClient hands out a JedisClient that sends its commands over one real Jedis 3
 * connection from a pool per URL, taken at the first command and given back on close(); a
 * comma-separated cluster URL is served by one shared JedisCluster instead.
 * getXCacheClient stands in for the XCache server: the same client on a Redis URL, which also
 * does XCache's hsetex and lresetex with plain Redis commands in one transaction.
 */
package kd.bos.redis;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.redis.xcache.XCacheCommands;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Protocol;
import redis.clients.jedis.Transaction;

public class RedisFactory {

    private static final Map<String, Object> POOLS = new ConcurrentHashMap<>();

    public static JedisClient getJedisClient(String url) {
        return (JedisClient) Proxy.newProxyInstance(JedisClient.class.getClassLoader(),
                new Class<?>[]{JedisClient.class}, new Client(url));
    }

    public static JedisClient getXCacheClient(String url) {
        return (JedisClient) Proxy.newProxyInstance(JedisClient.class.getClassLoader(),
                new Class<?>[]{JedisClient.class, XCacheCommands.class}, new Client(url));
    }

    public static Object $getJedisClientOriginal(String url) {
        String[] nodes = url.split(",");
        if (nodes.length == 1) {
            HostAndPort node = HostAndPort.from(nodes[0].split("/")[0]);
            Jedis jedis = new Jedis(node.getHost(), node.getPort());
            jedis.select(db(url));
            return jedis;
        }
        Set<HostAndPort> cluster = new HashSet<>();
        for (String node : nodes) {
            cluster.add(HostAndPort.from(node.trim()));
        }
        return new JedisCluster(cluster);
    }

    private static int db(String url) {
        int slash = url.indexOf('/');
        return slash < 0 ? Protocol.DEFAULT_DATABASE : Integer.parseInt(url.substring(slash + 1).trim());
    }

    private static Object pool(String url) {
        return POOLS.computeIfAbsent(url, u -> {
            if (u.contains(",")) {
                return $getJedisClientOriginal(u);
            }
            HostAndPort node = HostAndPort.from(u.split("/")[0].trim());
            return new JedisPool(new JedisPoolConfig(), node.getHost(), node.getPort(), Protocol.DEFAULT_TIMEOUT, null, db(u));
        });
    }

    private static class Client implements InvocationHandler {
        private final String url;
        private Object jedis;

        Client(String url) {
            this.url = url;
        }

        @Override
        public synchronized Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            if (method.getDeclaringClass() == Object.class) {
                return method.invoke(this, args);
            }
            if ("close".equals(name)) {
                if (jedis instanceof Jedis) {
                    ((Jedis) jedis).close();
                }
                jedis = null;
                return null;
            }
            if (jedis == null) {
                Object pool = pool(url);
                jedis = pool instanceof JedisPool ? ((JedisPool) pool).getResource() : pool;
            }
            if ("hsetex".equals(name) || "lresetex".equals(name)) {
                return xcache(name, args);
            }
            Class<?>[] types = method.getParameterTypes();
            if ("eval".equals(name) && args[1] instanceof String) {
                types = new Class<?>[]{String.class, List.class, List.class};
                args = new Object[]{args[0], Collections.singletonList(args[1]), args[2]};
            }
            try {
                return jedis.getClass().getMethod(name, types).invoke(jedis, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }

        @SuppressWarnings("unchecked")
        private Object xcache(String name, Object[] args) {
            String key = (String) args[0];
            int seconds = (Integer) args[1];
            Transaction t = ((Jedis) jedis).multi();
            if ("lresetex".equals(name)) {
                t.del(key);
                t.rpush(key, (String[]) args[2]);
            } else if (args.length == 3) {
                t.hset(key, (Map<String, String>) args[2]);
            } else {
                t.hset(key, (String) args[2], (String) args[3]);
            }
            t.expire(key, seconds);
            t.exec();
            return "lresetex".equals(name) ? (long) ((String[]) args[2]).length : 1L;
        }
    }
}
