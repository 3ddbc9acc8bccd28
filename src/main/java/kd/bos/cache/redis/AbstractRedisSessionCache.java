/*
 * Hands out Redis clients to subclasses in one of two modes and turns Redis failures into
 * KDExceptions. In single mode, the default, getJedis wraps a fresh client on every call. In
 * pipelined mode one wrapper is kept and rebuilt only when it is missing or closed. Mode switches
 * and flushes take the write lock, and getJedis reads the mode under the read lock, so neither
 * interleaves with the other. The first getJedis call in the process for a Redis URL registers
 * that URL with the backend check service, with a TTL from the property
 * redis.backendcheck.ttl.second (default 604800 seconds, seven days); run combines getJedis, the
 * command, release and error conversion.
 */
package kd.bos.cache.redis;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Function;

import kd.bos.cache.Cacheable;
import kd.bos.cache.redis.backendcheck.RedisBackendCheckService;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.redis.JedisClient;

import redis.clients.jedis.exceptions.JedisConnectionException;

public abstract class AbstractRedisSessionCache implements Cacheable {

    /**
     * Static, so it is shared by every cache instance: a URL registered through any instance is
     * not registered again.
     */
    private static final Set<String> LISTENED_URL_SET = new CopyOnWriteArraySet<>();
    /**
     * Volatile so that the unlocked check in getJedis sees a wrapper published under the write
     * lock.
     */
    private volatile JedisClientWrapper jedisClientWrapper = null;

    protected abstract JedisClient createJedisClient();

    protected boolean isUrlListened() {
        String redisUrl = getRedisUrl();
        if (LISTENED_URL_SET.contains(redisUrl)) {
            return true;
        }
        return false;
    }

    /**
     * Set.add returns false when the URL is already present, so only the caller that actually adds
     * it registers it.
     */
    protected synchronized boolean listenUrl() {
        return LISTENED_URL_SET.add(getRedisUrl());
    }

    /**
     * A connection failure from the client factory is rethrown with the redisNotAvailable code and
     * the connection error's message; any other KDException passes through unchanged.
     */
    private JedisClient createJedisClientSafely() {
        try {
            return createJedisClient();
        } catch (KDException e) {
            Throwable cause = e.getCause();
            if(cause instanceof JedisConnectionException){
                throw new KDException(cause, BosErrorCode.redisNotAvailable, cause.getMessage());
            }
            throw e;
        }
    }
    protected abstract String getRedisUrl();

    abstract boolean isSessionable();


    /**
     * The read lock guards reading mode in getJedis; the write lock guards mode changes and
     * replacement of the held wrapper.
     */
    private ReentrantReadWriteLock rwlock = new ReentrantReadWriteLock();
    private ReentrantReadWriteLock.ReadLock rlock = rwlock.readLock();
    private ReentrantReadWriteLock.WriteLock wlock = rwlock.writeLock();
    protected final JedisClient getJedis() {
        // The contains check is cheap; the add in listenUrl decides which caller registers, so
        // each URL is registered once.
        if (!isUrlListened() && listenUrl()) {
            RedisBackendCheckService.register(getRedisUrl(), Long.getLong("redis.backendcheck.ttl.second", 604800L));
        }
        try {
            rlock.lock();
            // Single mode: the new wrapper is returned to the caller and never stored in the
            // field.
            if (RedisMode.single == mode) {
                return new JedisClientWrapper(createJedisClientSafely(), mode);
            }
        }  finally {
            rlock.unlock();
        }
        // Double-checked: a fast path without a lock, then a recheck under the write lock so
        // concurrent callers build only one wrapper.
        if (jedisClientWrapper != null && !jedisClientWrapper.isClosed()) {
            return jedisClientWrapper;
        }
        try {
            wlock.lock();
            if (jedisClientWrapper == null || jedisClientWrapper.isClosed()) {
                jedisClientWrapper = new JedisClientWrapper(createJedisClientSafely(), mode);
            }
            return jedisClientWrapper;
        } finally {
            wlock.unlock();
        }
    }

    /**
     * Changed only while the write lock is held.
     */
    private RedisMode mode = RedisMode.single;

    @Override
    public void pipelinedMode() {
        try {
            wlock.lock();
            if (RedisMode.pipelined == mode) {
                return;
            }
            // Flushes whatever is held first; with the mode still single, this leaves the field
            // null before the pipelined wrapper is set.
            syncAndReturn();
            mode = RedisMode.pipelined;
            jedisClientWrapper = new JedisClientWrapper(createJedisClient(), mode);
        }
        finally {
            wlock.unlock();
        }
    }

    @Override
    public void singleMode() {
        try {
            wlock.lock();
            if (RedisMode.single == mode) {
                return;
            }
            // Set first, so the flush below closes the pipelined wrapper and keeps none.
            mode = RedisMode.single;
            syncAndReturn();
        }
        finally {
            wlock.unlock();
        }
    }

    @Override
    public List<Object> syncAndReturn() {
        try {
            // The write lock is reentrant, so pipelinedMode and singleMode can call this while
            // already holding it.
            wlock.lock();
            List<Object> ls = null;
            if (jedisClientWrapper != null) {
                try {
                    ls= jedisClientWrapper.syncAndReturn();
                }
                finally {
                    // In finally, so the flushed wrapper is replaced even when syncing throws: by a
                    // fresh one in pipelined mode, by none in single mode, where getJedis never uses it.
                    jedisClientWrapper = RedisMode.pipelined == mode ? new JedisClientWrapper(createJedisClient(), mode) : null;
                }
            }
            // Null when no wrapper is held, as in single mode.
            return ls;
        }
        finally {
            wlock.unlock();
        }
    }

    /**
     * Flushes the held wrapper but keeps it in the field, unlike syncAndReturn.
     */
    public void syncAndClose() {
        try {
            wlock.lock();
            if (jedisClientWrapper!=null) {
                jedisClientWrapper.syncAndReturn();
            }
        }  finally {
            wlock.unlock();
        }
    }

    final protected void release(JedisClientWrapper wrapper, boolean isBroken) {
        // Closing only when the wrapper is non-null and open makes a second release, or a release
        // after a failed getJedis, do nothing.
        if (wrapper!=null && !wrapper.isClosed()) {
            wrapper.close();
        }
    }

    /**
     * Runs one command on a client of getJedis() and releases it; a Redis failure becomes a
     * KDException named after the operation and its key (args[0]) and values.
     */
    protected <T> T run(String opt, Function<JedisClient, T> command, Object... args) {
        JedisClient jedis = null;
        try {
            jedis = getJedis();
            return command.apply(jedis);
        } catch (Exception e) {
            // LuaManager and the client factory wrap the Redis failure: that failure is reported
            Exception cause = e instanceof KDException && e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
            Pair<ErrorCode, String> info = buildJedisExceptionInfo(cause, opt, args);
            // The thrown exception keeps e as its cause, so any wrapping KDException still shows
            // in the stack trace.
            throw new KDException(e, info.getKey(), info.getValue());
        } finally {
            // The cast holds because getJedis only returns JedisClientWrapper instances; if
            // getJedis threw, jedis is null.
            release((JedisClientWrapper) jedis, false);
        }
    }

    protected Pair<ErrorCode, String> buildJedisExceptionInfo(Exception ex, String opt, Object... args) {
        // Adds this cache's Redis URL to the error details.
        return RedisExceptionHelper.buildJedisExceptionInfo(ex, opt, getRedisUrl(), args);
    }

    @Override
    public String toString() {
        return "current used mode is : " + mode.name();
    }


}
