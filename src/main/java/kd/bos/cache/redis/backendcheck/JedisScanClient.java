package kd.bos.cache.redis.backendcheck;

import java.util.List;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;

/**
 * Placeholder until issue 9.
 */
public class JedisScanClient implements ScanClient {

    public JedisScanClient(Jedis jedis) {
    }

    @Override
    public ScanResult<String> scan(String cursor, ScanParams params) {
        throw new UnsupportedOperationException("issue 9");
    }

    @Override
    public boolean isSupportEval() {
        throw new UnsupportedOperationException("issue 9");
    }

    @Override
    public int batchSize() {
        throw new UnsupportedOperationException("issue 9");
    }

    @Override
    public Object eval(String script, List<String> keys, List<String> args) {
        throw new UnsupportedOperationException("issue 9");
    }

    @Override
    public String type(String key) {
        throw new UnsupportedOperationException("issue 9");
    }

    @Override
    public Long ttl(String key) {
        throw new UnsupportedOperationException("issue 9");
    }

    @Override
    public Long expire(String key, long seconds) {
        throw new UnsupportedOperationException("issue 9");
    }

    @Override
    public void close() {
    }
}
