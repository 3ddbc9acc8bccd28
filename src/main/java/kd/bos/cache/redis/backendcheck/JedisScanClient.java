/*
 * Passes each scan, eval and per-key command straight to one Jedis connection, and reports eval
 * support with batches of BATCH_SIZE keys.
 */
package kd.bos.cache.redis.backendcheck;

import java.util.List;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;

/**
 * Scan client over one Redis node: the keys of a batch are checked together in Lua scripts.
 */
public class JedisScanClient implements ScanClient {

    /**
     * Keys per script. Each key declares one top-level Lua local, and Lua allows 200 per function.
     */
    private static final int BATCH_SIZE = 100;

    private final Jedis jedis;

    public JedisScanClient(Jedis jedis) {
        this.jedis = jedis;
    }

    @Override
    public ScanResult<String> scan(String cursor, ScanParams params) {
        // The cursor is the node's own, with no index prefix, since there is only one node.
        return jedis.scan(cursor, params);
    }

    @Override
    public boolean isSupportEval() {
        return true;
    }

    @Override
    public int batchSize() {
        return BATCH_SIZE;
    }

    @Override
    public Object eval(String script, List<String> keys, List<String> args) {
        return jedis.eval(script, keys, args);
    }

    @Override
    public String type(String key) {
        return jedis.type(key);
    }

    @Override
    public Long ttl(String key) {
        return jedis.ttl(key);
    }

    @Override
    public Long expire(String key, long seconds) {
        return jedis.expire(key, seconds);
    }

    /**
     * Closes the connection given to the constructor, so this client owns it and the connection
     * must not be used after close.
     */
    @Override
    public void close() {
        jedis.close();
    }
}
