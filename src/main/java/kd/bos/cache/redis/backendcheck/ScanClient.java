/*
 * The contract the backend check scans keys through, whether over one node or a whole cluster, as
 * cursor-based batches.
 */
package kd.bos.cache.redis.backendcheck;

import java.util.List;

import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;

/**
 * 后台检查扫描key所用的客户端
 */
public interface ScanClient extends AutoCloseable {

    ScanResult<String> scan(String cursor, ScanParams params);

    /**
     * 是否支持一次eval处理多个key
     */
    boolean isSupportEval();

    int batchSize();

    Object eval(String script, List<String> keys, List<String> args);

    String type(String key);

    Long ttl(String key);

    Long expire(String key, long seconds);

    /**
     * Redeclared without a checked exception, so try-with-resources needs no catch around close.
     */
    @Override
    void close();
}
