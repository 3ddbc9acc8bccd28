/*
 * Sends each cache call for a region to one of two backends, chosen per key. One is a client built
 * over the region's XCache URL; the other is the region's ordinary Redis cache, passed through
 * WrapperBuilder. The constructor registers the region and builds both backends once. Every public
 * method then calls route and forwards its arguments unchanged. Hash, list and set operations are
 * routed by their key, and the grouped puts by their type, so all entries under one name stay on
 * the same backend.
 */
package kd.bos.cache.redis;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheConfigKeys;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.WrapperBuilder;
import kd.bos.cache.XCacheConfigManager;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;

/**
 * XCache白名单路由: a call goes to the XCache server when XCache is enabled for the region and its
 * key is on the white list, otherwise to the region's Redis cache. Both are read on every call, so
 * configuration changes take effect at once.
 */
public class XCacheWhiteListCacheWrapper implements DistributeSessionlessCache {

    private final String region;
    /**
     * Wrapped by WrapperBuilder; the XCache backend is used without that wrapping.
     */
    private final DistributeSessionlessCache redisCache;
    /**
     * A plain RedisSessionlessCache whose client comes from RedisFactory.getXCacheClient, opened
     * on the region's XCache URL rather than its Redis one.
     */
    private final DistributeSessionlessCache xCache;

    public XCacheWhiteListCacheWrapper(String region) {
        this.region = region;
        // The region is registered once per wrapper; route then asks XCacheConfigManager about
        // this same region on every call.
        XCacheConfigManager.register(region);
        this.redisCache = WrapperBuilder.wrapper(region, new RedisSessionlessCache(region));
        this.xCache = new RedisSessionlessCache(region) {
            @Override
            protected JedisClient createJedisClient() {
                return RedisFactory.getXCacheClient(getRedisUrl());
            }

            // createJedisClient above gets its URL through this override, so the XCache client
            // always connects to CacheConfigKeys.getXCacheUrl for the region.
            @Override
            protected String getRedisUrl() {
                return CacheConfigKeys.getXCacheUrl(region);
            }
        };
    }

    /**
     * The enable flag is tested first, so while XCache is off the matcher is never consulted.
     * Example: XCache is enabled and the matcher accepts "a" but not "b"; get("a") then reads
     * XCache and get("b") reads Redis.
     */
    private DistributeSessionlessCache route(String key) {
        return XCacheConfigManager.isXCacheEnabled(region) && XCacheConfigManager.getMatcher().match(key) ? xCache : redisCache;
    }

    @Override
    public void put(String key, String value) {
        route(key).put(key, value);
    }

    @Override
    public void put(String key, String value, int timeout) {
        route(key).put(key, value, timeout);
    }

    @Override
    public String get(String key) {
        return route(key).get(key);
    }

    @Override
    public void put(String type, Map<String, String> keyValues, int timeout) {
        // Routed by type, the hash name, and not by any of the entry keys in the map.
        route(type).put(type, keyValues, timeout);
    }

    @Override
    public void put(String type, String key, String value, int timeout) {
        // Routed by type like the map form, so a single entry lands on the same backend as the
        // rest of its hash.
        route(type).put(type, key, value, timeout);
    }

    @Override
    public long inc(String key, int timeout) {
        return route(key).inc(key, timeout);
    }

    @Override
    public long dec(String key, int timeout) {
        return route(key).dec(key, timeout);
    }

    @Override
    public void remove(String key) {
        route(key).remove(key);
    }

    @Override
    public int addList(String key, String[] list) {
        return route(key).addList(key, list);
    }

    @Override
    public int addList(String key, String[] list, int timeout, TimeUnit timeUnit) {
        return route(key).addList(key, list, timeout, timeUnit);
    }

    @Override
    public int resetList(String key, String[] list, int timeout, TimeUnit timeUnit) {
        return route(key).resetList(key, list, timeout, timeUnit);
    }

    @Override
    public int insertList(String key, int index, String[] list) {
        return route(key).insertList(key, index, list);
    }

    @Override
    public void setListObject(String key, int index, String value) {
        route(key).setListObject(key, index, value);
    }

    @Override
    public String[] getList(String key) {
        return route(key).getList(key);
    }

    @Override
    public String[] getList(String key, int start, int count) {
        return route(key).getList(key, start, count);
    }

    @Override
    public String getListObject(String key, int index) {
        return route(key).getListObject(key, index);
    }

    @Override
    public void removeListObject(String key, int index) {
        route(key).removeListObject(key, index);
    }

    @Override
    public void removeListObjects(String key, int start, int count) {
        route(key).removeListObjects(key, start, count);
    }

    @Override
    public int getListLength(String key) {
        return route(key).getListLength(key);
    }

    @Override
    public int addToSet(String key, String[] values) {
        return route(key).addToSet(key, values);
    }

    @Override
    public int addToSet(String key, String[] values, int timeout, TimeUnit timeUnit) {
        return route(key).addToSet(key, values, timeout, timeUnit);
    }

    @Override
    public void removeSetValues(String key, String[] values) {
        route(key).removeSetValues(key, values);
    }

    @Override
    public String[] getSetValues(String key) {
        return route(key).getSetValues(key);
    }

    @Override
    public int getSetLength(String key) {
        return route(key).getSetLength(key);
    }

    @Override
    public void put(String key, byte[] value) {
        route(key).put(key, value);
    }

    @Override
    public void put(String key, byte[] value, int timeToOut) {
        route(key).put(key, value, timeToOut);
    }

    @Override
    public byte[] getByteValue(String key) {
        return route(key).getByteValue(key);
    }

    /**
     * The field and value bytes pass through untouched; only the hash key decides the backend.
     */
    @Override
    public void hset(String key, byte[] field, byte[] value) {
        route(key).hset(key, field, value);
    }

    @Override
    public void hset(String key, byte[] field, byte[] value,int timeout) {
        route(key).hset(key, field, value, timeout);
    }

    @Override
    public void hmset(String key, Map<byte[], byte[]> hash) {
        route(key).hmset(key, hash);
    }

    @Override
    public void hmset(String key, Map<byte[], byte[]> hash,int timeout) {
        route(key).hmset(key, hash, timeout);
    }

    @Override
    public byte[] hget(String key, byte[] field) {
        return route(key).hget(key, field);
    }

    @Override
    public Map<byte[], byte[]> hgetAll(String key) {
        return route(key).hgetAll(key);
    }

    @Override
    public List<byte[]> hmget(String key, byte[]... fields) {
        return route(key).hmget(key, fields);
    }

    /**
     * Routed by the key argument only; the keys list handed to the script has no effect on which
     * backend runs it.
     */
    @Override
    public Object eval(String key, String script, List<String> keys) {
        return route(key).eval(key, script, keys);
    }
}
