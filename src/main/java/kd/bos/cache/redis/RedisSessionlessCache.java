package kd.bos.cache.redis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.ToLongFunction;

import kd.bos.cache.CacheConfigKeys;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.redis.lua.LuaManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;

import org.apache.commons.lang3.StringUtils;

import redis.clients.jedis.util.SafeEncoder;

/**
 * 会话无关的Redis缓存. Writes are checked by the region's CacheValueLimiter and counted by
 * CacheLimiter; reads are checked against the return value limit. In pipelined mode every call
 * returns null (or 0) until syncAndReturn().
 */
public class RedisSessionlessCache extends AbstractRedisSessionCache implements DistributeSessionlessCache {

    /**
     * Cuts the list before index ARGV[1], pushes ARGV[3..], then the old elements from index
     * ARGV[2] on, and keeps the list's expiry: inserting resumes where it cut, removing resumes
     * past the removed elements.
     */
    private static final String SPLICE_LUA = "local ttl = redis.call('pttl', KEYS[1])\n"
            + "local tail = redis.call('lrange', KEYS[1], ARGV[2], -1)\n"
            + "if tonumber(ARGV[1]) > 0 then redis.call('ltrim', KEYS[1], 0, ARGV[1] - 1) else redis.call('del', KEYS[1]) end\n"
            + "for i = 3, #ARGV do redis.call('rpush', KEYS[1], ARGV[i]) end\n"
            + "for _, v in ipairs(tail) do redis.call('rpush', KEYS[1], v) end\n"
            + "if ttl > 0 then redis.call('pexpire', KEYS[1], ttl) end\n"
            + "return redis.call('llen', KEYS[1])";

    /**
     * ARGV[1] is the timeout, then field/value pairs: written and expired in one step.
     */
    private static final byte[] HSETEX_LUA = SafeEncoder.encode("for i = 2, #ARGV, 2 do redis.call('hset', KEYS[1], ARGV[i], ARGV[i + 1]) end\n"
            + "return redis.call('expire', KEYS[1], ARGV[1])");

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
        String url = System.getProperty(CacheConfigKeys.getSessionlessConfigKey(region));
        return StringUtils.isBlank(url) ? System.getProperty(CacheConfigKeys.getSessionlessConfigKey(null)) : url;
    }

    @Override
    boolean isSessionable() {
        return false;
    }

    /**
     * Counts one write with CacheLimiter; a cache that is not traced overrides it to count nothing.
     */
    protected void trace(Runnable count) {
        count.run();
    }

    private CacheValueLimiter limiter() {
        return CacheValueLimiter.getLimiter(region);
    }

    /**
     * Runs one command on a client of getJedis() and releases it; a Redis failure becomes a
     * KDException named after the operation and its key (args[0]) and values.
     */
    private <T> T run(String opt, Function<JedisClient, T> command, Object... args) {
        JedisClient jedis = null;
        try {
            jedis = getJedis();
            return command.apply(jedis);
        } catch (Exception e) {
            // LuaManager and the client factory wrap the Redis failure: that failure is reported
            Exception cause = e instanceof KDException && e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
            Pair<ErrorCode, String> info = buildJedisExceptionInfo(cause, opt, args);
            throw new KDException(e, info.getKey(), info.getValue());
        } finally {
            release((JedisClientWrapper) jedis, false);
        }
    }

    private <T> T read(String opt, String key, Function<JedisClient, T> command, ToLongFunction<T> size) {
        T value = run(opt, command, key);
        CacheReturnValueCheckUtil.check(size.applyAsLong(value));
        return value;
    }

    /**
     * Pipelined replies are null until syncAndReturn().
     */
    private static long num(Object reply) {
        return reply == null ? 0 : ((Number) reply).longValue();
    }

    private static String[] array(Collection<String> values) {
        return values == null ? null : values.toArray(new String[0]);
    }

    private void writeList(String key, String[] values) {
        limiter().checkAndEncodeListValue(key, values);
        trace(() -> CacheLimiter.checkCountTotalSize(SizeUtils.size(values)));
    }

    @Override
    public void put(String key, String value) {
        limiter().checkStringValue(key, value);
        trace(() -> CacheLimiter.checkCountTotalSize(value));
        run("put", c -> c.set(key, value), key, value);
    }

    @Override
    public void put(String key, String value, int timeout) {
        limiter().checkStringValue(key, value);
        trace(() -> CacheLimiter.checkCountTotalSize(value));
        run("put", c -> c.setex(key, timeout, value), key, value);
    }

    @Override
    public String get(String key) {
        return read("get", key, c -> c.get(key), SizeUtils::size);
    }

    @Override
    public void put(String type, Map<String, String> keyValues, int timeout) {
        limiter().checkAndEncodeMapValue(type, keyValues);
        trace(() -> CacheLimiter.checkCountTotalSize(keyValues));
        run("hmset", c -> {
            LuaManager.hmset(c, type, keyValues, timeout);
            return null;
        }, type, keyValues);
    }

    @Override
    public void put(String type, String key, String value, int timeout) {
        Map<String, String> keyValue = Collections.singletonMap(key, value);
        limiter().checkAndEncodeMapValue(type, keyValue);
        trace(() -> CacheLimiter.checkCountTotalSize(keyValue));
        run("hset", c -> {
            LuaManager.hset(c, type, key, value, timeout);
            return null;
        }, type, key, value);
    }

    @Override
    public long inc(String key, int timeout) {
        trace(CacheLimiter::checkCount);
        return num(run("inc", c -> LuaManager.incr(c, key, timeout), key));
    }

    @Override
    public long dec(String key, int timeout) {
        trace(CacheLimiter::checkCount);
        return num(run("dec", c -> LuaManager.decr(c, key, timeout), key));
    }

    @Override
    public void remove(String key) {
        trace(CacheLimiter::checkCount);
        run("remove", c -> c.del(key), key);
    }

    @Override
    public int addList(String key, String[] list) {
        writeList(key, list);
        return (int) num(run("addList", c -> c.rpush(key, list), key, list));
    }

    @Override
    public int addList(String key, String[] list, int timeout, TimeUnit timeUnit) {
        writeList(key, list);
        return (int) num(run("addList", c -> LuaManager.rpush(c, key, list, (int) timeUnit.toSeconds(timeout)), key, list));
    }

    @Override
    public int resetList(String key, String[] list, int timeout, TimeUnit timeUnit) {
        writeList(key, list);
        return (int) num(run("resetList", c -> LuaManager.resetList(c, key, list, (int) timeUnit.toSeconds(timeout)), key, list));
    }

    private int splice(String opt, String key, int cut, int resume, String... list) {
        List<String> args = new ArrayList<>(list.length + 2);
        args.add(String.valueOf(cut));
        args.add(String.valueOf(resume));
        Collections.addAll(args, list);
        return (int) num(run(opt, c -> c.eval(SPLICE_LUA, key, args), key, list));
    }

    @Override
    public int insertList(String key, int index, String[] list) {
        writeList(key, list);
        return splice("insertList", key, index, index, list);
    }

    @Override
    public void setListObject(String key, int index, String value) {
        limiter().checkStringValue(key, value);
        trace(() -> CacheLimiter.checkCountTotalSize(value));
        run("setListObject", c -> c.lset(key, index, value), key, value);
    }

    @Override
    public String[] getList(String key) {
        return read("getList", key, c -> array(c.lrange(key, 0, -1)), SizeUtils::size);
    }

    @Override
    public String[] getList(String key, int start, int count) {
        return read("getList", key, c -> array(c.lrange(key, start, start + count - 1)), SizeUtils::size);
    }

    @Override
    public String getListObject(String key, int index) {
        return read("getListObject", key, c -> c.lindex(key, index), SizeUtils::size);
    }

    @Override
    public void removeListObject(String key, int index) {
        removeListObjects(key, index, 1);
    }

    @Override
    public void removeListObjects(String key, int start, int count) {
        trace(CacheLimiter::checkCount);
        splice("removeListObjects", key, start, start + count);
    }

    @Override
    public int getListLength(String key) {
        return (int) num(run("getListLength", c -> c.llen(key), key));
    }

    @Override
    public int addToSet(String key, String[] values) {
        writeList(key, values);
        return (int) num(run("addToSet", c -> c.sadd(key, values), key, values));
    }

    @Override
    public int addToSet(String key, String[] values, int timeout, TimeUnit timeUnit) {
        writeList(key, values);
        return (int) num(run("addToSet", c -> LuaManager.sadd(c, key, values, (int) timeUnit.toSeconds(timeout)), key, values));
    }

    @Override
    public void removeSetValues(String key, String[] values) {
        trace(CacheLimiter::checkCount);
        run("removeSetValues", c -> c.srem(key, values), key, values);
    }

    @Override
    public String[] getSetValues(String key) {
        return read("getSetValues", key, c -> array(c.smembers(key)), SizeUtils::size);
    }

    @Override
    public int getSetLength(String key) {
        return (int) num(run("getSetLength", c -> c.scard(key), key));
    }

    @Override
    public void put(String key, byte[] value) {
        limiter().checkByteValue(SafeEncoder.encode(key), value);
        trace(() -> CacheLimiter.checkCountTotalSize(value));
        run("put", c -> c.set(SafeEncoder.encode(key), value), key, value);
    }

    @Override
    public void put(String key, byte[] value, int timeToOut) {
        limiter().checkByteValue(SafeEncoder.encode(key), value);
        trace(() -> CacheLimiter.checkCountTotalSize(value));
        run("put", c -> c.setex(SafeEncoder.encode(key), timeToOut, value), key, value);
    }

    @Override
    public byte[] getByteValue(String key) {
        return read("getByteValue", key, c -> c.get(SafeEncoder.encode(key)), SizeUtils::byteSize);
    }

    @Override
    public void hset(String key, byte[] field, byte[] value) {
        limiter().checkByteMapItemValue(key, field, value);
        trace(() -> CacheLimiter.checkCountTotalByteSize(Collections.singletonMap(field, value)));
        run("hset", c -> c.hset(SafeEncoder.encode(key), field, value), key, field, value);
    }

    @Override
    public void hset(String key, byte[] field, byte[] value,int timeout) {
        limiter().checkByteMapItemValue(key, field, value);
        hsetex("hset", key, Collections.singletonMap(field, value), timeout);
    }

    @Override
    public void hmset(String key, Map<byte[], byte[]> hash) {
        limiter().checkByteMapValue(SafeEncoder.encode(key), hash);
        trace(() -> CacheLimiter.checkCountTotalByteSize(hash));
        run("hmset", c -> c.hmset(SafeEncoder.encode(key), hash), key, hash);
    }

    @Override
    public void hmset(String key, Map<byte[], byte[]> hash,int timeout) {
        limiter().checkByteMapValue(SafeEncoder.encode(key), hash);
        hsetex("hmset", key, hash, timeout);
    }

    private void hsetex(String opt, String key, Map<byte[], byte[]> hash, int timeout) {
        trace(() -> CacheLimiter.checkCountTotalByteSize(hash));
        List<byte[]> args = new ArrayList<>(hash.size() * 2 + 1);
        args.add(SafeEncoder.encode(String.valueOf(timeout)));
        hash.forEach((field, value) -> Collections.addAll(args, field, value));
        run(opt, c -> c.eval(HSETEX_LUA, Collections.singletonList(SafeEncoder.encode(key)), args), key, hash);
    }

    @Override
    public byte[] hget(String key, byte[] field) {
        return read("hget", key, c -> c.hget(SafeEncoder.encode(key), field), SizeUtils::byteSize);
    }

    @Override
    public Map<byte[], byte[]> hgetAll(String key) {
        return read("hgetAll", key, c -> c.hgetAll(SafeEncoder.encode(key)), SizeUtils::byteSize);
    }

    @Override
    public List<byte[]> hmget(String key, byte[]... fields) {
        return read("hmget", key, c -> c.hmget(SafeEncoder.encode(key), fields), SizeUtils::byteSize);
    }

    @Override
    public Object eval(String key, String script, List<String> keys) {
        trace(CacheLimiter::checkCount);
        return run("eval", c -> c.eval(script, keys, Collections.emptyList()), key, script);
    }
}
