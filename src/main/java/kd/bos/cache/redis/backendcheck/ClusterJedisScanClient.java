/*
 * Lets a key scan walk a whole Redis cluster one master at a time, while per-key commands go
 * through JedisCluster. The master list is fixed at construction, and each returned cursor indexes
 * into it, so one scan must use the same client from start to end.
 */
package kd.bos.cache.redis.backendcheck;

import java.util.ArrayList;
import java.util.List;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;

/**
 * Scan client over a Redis cluster. It scans every master in turn: the cursor it hands back is
 * "node index:node cursor", and "0" once the last master is done. Keys of one batch may lie in
 * different slots, so there is no multi-key script: each key is checked with type, ttl and expire.
 */
public class ClusterJedisScanClient implements ScanClient {

    private final JedisCluster cluster;
    private final List<JedisPool> masters = new ArrayList<>();

    public ClusterJedisScanClient(JedisCluster cluster) {
        this.cluster = cluster;
        // Each node is asked once, over a pooled connection that is returned right away, whether
        // it is a replica; only masters are kept, so replica copies of keys are not scanned again.
        for (JedisPool pool : cluster.getClusterNodes().values()) {
            try (Jedis jedis = pool.getResource()) {
                if (!JedisStatsParse.isSlave(jedis)) {
                    masters.add(pool);
                }
            }
        }
    }

    @Override
    public ScanResult<String> scan(String cursor, ScanParams params) {
        int colon = cursor.indexOf(':');
        // A cursor without a colon, such as the first "0", means node 0, with the cursor used as
        // it is.
        int node = colon < 0 ? 0 : Integer.parseInt(cursor.substring(0, colon));
        ScanResult<String> result;
        try (Jedis jedis = masters.get(node).getResource()) {
            result = jedis.scan(cursor.substring(colon + 1), params);
        }
        String next = result.getCursor();
        if (ScanParams.SCAN_POINTER_START.equals(next)) {
            node++;
        }
        // Example with two masters: "0" scans node 0, and if the node returns "57" the result is
        // "0:57". When node 0 returns "0", the index moves on and "1:0" starts node 1 from the
        // beginning. When node 1 returns "0", the index reaches 2, the list size, and plain "0"
        // tells the caller the scan is over.
        return new ScanResult<>(node < masters.size() ? node + ":" + next : next, result.getResult());
    }

    @Override
    public boolean isSupportEval() {
        return false;
    }

    @Override
    public int batchSize() {
        return 1;
    }

    @Override
    public Object eval(String script, List<String> keys, List<String> args) {
        return cluster.eval(script, keys, args);
    }

    @Override
    public String type(String key) {
        return cluster.type(key);
    }

    @Override
    public Long ttl(String key) {
        return cluster.ttl(key);
    }

    @Override
    public Long expire(String key, long seconds) {
        return cluster.expire(key, seconds);
    }

    @Override
    public void close() {
        cluster.close();
    }
}
