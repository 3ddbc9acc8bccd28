/*
 * Wraps a JedisClient so its commands either run at once or wait for one batch. Each command
 * method captures its arguments in a lambda and passes it to call, which chooses by mode. The
 * commands list and the closed flag are the shared state. commands is locked on itself, so several
 * threads can queue into one batch.
 */
package kd.bos.cache.redis;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisTracker;

/**
 * Single mode sends each command to the client at once and close() closes it. Pipelined mode
 * queues the commands (each returns null) until syncAndReturn() sends them together on the one
 * connection, returns their replies in order and closes; close() alone leaves a pipelined wrapper
 * open, so one command's release does not end the shared batch.
 */
public class JedisClientWrapper implements JedisClient, RedisTracker.Tracked {

    /**
     * Owned by the wrapper: close or syncAndReturn closes it.
     */
    private final JedisClient client;
    private final RedisMode mode;
    /**
     * Holds the pending pipelined commands in the order they were queued; it always stays empty in
     * single mode.
     */
    private final List<Function<JedisClient, Object>> commands = new ArrayList<>();
    /**
     * Marked volatile so isClosed sees a close made on another thread.
     */
    private volatile boolean closed;

    public JedisClientWrapper(JedisClient client, RedisMode mode) {
        this.client = client;
        this.mode = mode;
    }

    @SuppressWarnings("unchecked")
    private <T> T call(Function<JedisClient, T> command) {
        if (RedisMode.single == mode) {
            return command.apply(client);
        }
        synchronized (commands) {
            // Arguments are captured, not copied. An array or map the caller changes before
            // syncAndReturn is sent as it stands then.
            commands.add((Function<JedisClient, Object>) command);
        }
        // Pipelined callers always get null here; the real reply appears only in syncAndReturn's
        // list.
        return null;
    }

    /**
     * In single mode nothing is queued, so this returns an empty list and closes the client.
     */
    public List<Object> syncAndReturn() {
        List<Object> replies = new ArrayList<>();
        try {
            synchronized (commands) {
                // Commands run in queue order, so reply i belongs to the i-th queued command. For
                // example, a set then a get of one key gives [set's reply, the value].
                for (Function<JedisClient, Object> command : commands) {
                    replies.add(command.apply(client));
                }
                commands.clear();
            }
        } finally {
            // The client is closed even if a command throws. The exception then propagates and the
            // replies gathered so far are lost.
            closed = true;
            client.close();
        }
        return replies;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        if (RedisMode.single == mode) {
            closed = true;
            client.close();
        }
    }

    @Override
    public Object getOriginalObject() {
        // Exposes the raw client to RedisTracker rather than the wrapper.
        return client;
    }

    @Override
    public String set(String key, String value) {
        // Every command below follows one pattern: its arguments go into a lambda run by call.
        // Adding a JedisClient method means adding one more delegating line here.
        return call(c -> c.set(key, value));
    }

    @Override
    public String setex(String key, int seconds, String value) {
        return call(c -> c.setex(key, seconds, value));
    }

    @Override
    public String get(String key) {
        return call(c -> c.get(key));
    }

    @Override
    public Long del(String key) {
        return call(c -> c.del(key));
    }

    @Override
    public Long rpush(String key, String... values) {
        return call(c -> c.rpush(key, values));
    }

    @Override
    public String lpop(String key) {
        return call(c -> c.lpop(key));
    }

    @Override
    public List<String> lrange(String key, long start, long stop) {
        return call(c -> c.lrange(key, start, stop));
    }

    @Override
    public String lindex(String key, long index) {
        return call(c -> c.lindex(key, index));
    }

    @Override
    public String lset(String key, long index, String value) {
        return call(c -> c.lset(key, index, value));
    }

    @Override
    public Long llen(String key) {
        return call(c -> c.llen(key));
    }

    @Override
    public Long sadd(String key, String... members) {
        return call(c -> c.sadd(key, members));
    }

    @Override
    public Long srem(String key, String... members) {
        return call(c -> c.srem(key, members));
    }

    @Override
    public Set<String> smembers(String key) {
        return call(c -> c.smembers(key));
    }

    @Override
    public Long scard(String key) {
        return call(c -> c.scard(key));
    }

    @Override
    public Long hset(String key, String field, String value) {
        return call(c -> c.hset(key, field, value));
    }

    @Override
    public String hget(String key, String field) {
        return call(c -> c.hget(key, field));
    }

    @Override
    public Long publish(String channel, String message) {
        return call(c -> c.publish(channel, message));
    }

    @Override
    public String set(byte[] key, byte[] value) {
        return call(c -> c.set(key, value));
    }

    @Override
    public String setex(byte[] key, int seconds, byte[] value) {
        return call(c -> c.setex(key, seconds, value));
    }

    @Override
    public byte[] get(byte[] key) {
        return call(c -> c.get(key));
    }

    @Override
    public Long hset(byte[] key, byte[] field, byte[] value) {
        return call(c -> c.hset(key, field, value));
    }

    @Override
    public String hmset(byte[] key, Map<byte[], byte[]> hash) {
        return call(c -> c.hmset(key, hash));
    }

    @Override
    public byte[] hget(byte[] key, byte[] field) {
        return call(c -> c.hget(key, field));
    }

    @Override
    public Map<byte[], byte[]> hgetAll(byte[] key) {
        return call(c -> c.hgetAll(key));
    }

    @Override
    public List<byte[]> hmget(byte[] key, byte[]... fields) {
        return call(c -> c.hmget(key, fields));
    }

    @Override
    public Object eval(String script, List<String> keys, List<String> args) {
        return call(c -> c.eval(script, keys, args));
    }

    @Override
    public Object eval(String script, String key, List<String> args) {
        return call(c -> c.eval(script, key, args));
    }

    @Override
    public Object eval(byte[] script, List<byte[]> keys, List<byte[]> args) {
        return call(c -> c.eval(script, keys, args));
    }
}
