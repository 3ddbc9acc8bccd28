package kd.bos.cache.redis;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheConfigKeys;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;

/**
 * Placeholder until issue 3.
 */
public class RedisSessionlessCache extends AbstractRedisSessionCache implements DistributeSessionlessCache {

    protected final String region;

    public RedisSessionlessCache(String region) {
        this.region = region;
    }

    @Override
    protected JedisClient createJedisClient() {
        return RedisFactory.getJedisClient(getRedisUrl());
    }

    @Override
    protected String getRedisUrl() {
        return System.getProperty(CacheConfigKeys.getSessionlessConfigKey(region));
    }

    @Override
    boolean isSessionable() {
        return false;
    }

    @Override
    public void put(String key, String value) {
        throw new UnsupportedOperationException("issue 3");
    }

    @Override
    public void put(String key, String value, int timeout) {
        throw new UnsupportedOperationException("issue 3");
    }

    @Override
    public String get(String key) {
        throw new UnsupportedOperationException("issue 3");
    }

    @Override
    public void put(String type, Map<String, String> keyValues, int timeout) {
        throw new UnsupportedOperationException("issue 3");
    }

    @Override
    public void put(String type, String key, String value, int timeout) {
        throw new UnsupportedOperationException("issue 3");
    }

    @Override
    public long inc(String key, int timeout) {
        throw new UnsupportedOperationException("issue 3");
    }

    @Override
    public long dec(String key, int timeout) {
        throw new UnsupportedOperationException("issue 3");
    }

    @Override
    public void remove(String key) {
        throw new UnsupportedOperationException("issue 3");
    }

    @Override
    public int addList(String key, String[] list) {
        throw new UnsupportedOperationException("issue 3");
    }

    @Override
    public int addList(String key, String[] list, int timeout, TimeUnit timeUnit) {
        throw new UnsupportedOperationException("issue 3");
    }

    @Override
    public int resetList(String key, String[] list, int timeout, TimeUnit timeUnit) {
        throw new UnsupportedOperationException("issue 3");
    }

    @Override
    public int insertList(String key, int index, String[] list) {
        throw new UnsupportedOperationException("issue 3");
    }

    @Override
    public void setListObject(String key, int index, String value) {
        throw new UnsupportedOperationException("issue 3");
    }

    @Override
    public String[] getList(String key) {
        throw new UnsupportedOperationException("issue 3");
    }

    @Override
    public String[] getList(String key, int start, int count) {
        throw new UnsupportedOperationException("issue 3");
    }

    @Override
    public String getListObject(String key, int index) {
        throw new UnsupportedOperationException("issue 3");
    }

    @Override
    public void removeListObject(String key, int index) {
        throw new UnsupportedOperationException("issue 3");
    }

    @Override
    public void removeListObjects(String key, int start, int count) {
        throw new UnsupportedOperationException("issue 3");
    }

    @Override
    public int getListLength(String key) {
        throw new UnsupportedOperationException("issue 3");
    }

    @Override
    public int addToSet(String key, String[] values) {
        throw new UnsupportedOperationException("issue 3");
    }

    @Override
    public int addToSet(String key, String[] values, int timeout, TimeUnit timeUnit) {
        throw new UnsupportedOperationException("issue 3");
    }

    @Override
    public void removeSetValues(String key, String[] values) {
        throw new UnsupportedOperationException("issue 3");
    }

    @Override
    public String[] getSetValues(String key) {
        throw new UnsupportedOperationException("issue 3");
    }

    @Override
    public int getSetLength(String key) {
        throw new UnsupportedOperationException("issue 3");
    }

    @Override
    public void put(String key, byte[] value) {
        throw new UnsupportedOperationException("issue 3");
    }

    @Override
    public void put(String key, byte[] value, int timeToOut) {
        throw new UnsupportedOperationException("issue 3");
    }

    @Override
    public byte[] getByteValue(String key) {
        throw new UnsupportedOperationException("issue 3");
    }

    @Override
    public void hset(String key, byte[] field, byte[] value) {
        throw new UnsupportedOperationException("issue 3");
    }

    @Override
    public void hset(String key, byte[] field, byte[] value,int timeout) {
        throw new UnsupportedOperationException("issue 3");
    }

    @Override
    public void hmset(String key, Map<byte[], byte[]> hash) {
        throw new UnsupportedOperationException("issue 3");
    }

    @Override
    public void hmset(String key, Map<byte[], byte[]> hash,int timeout) {
        throw new UnsupportedOperationException("issue 3");
    }

    @Override
    public byte[] hget(String key, byte[] field) {
        throw new UnsupportedOperationException("issue 3");
    }

    @Override
    public Map<byte[], byte[]> hgetAll(String key) {
        throw new UnsupportedOperationException("issue 3");
    }

    @Override
    public List<byte[]> hmget(String key, byte[]... fields) {
        throw new UnsupportedOperationException("issue 3");
    }

    @Override
    public Object eval(String key, String script, List<String> keys) {
        throw new UnsupportedOperationException("issue 3");
    }
}
