/*
 * Stand-in for the platform's Redis client interface: the commands the cache module sends, with
 * the signatures of Jedis 3. eval(script, key, args) runs a script on the single key it names.
 */
package kd.bos.redis;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface JedisClient {

    String set(String key, String value);

    String setex(String key, int seconds, String value);

    String get(String key);

    Long del(String key);

    Long rpush(String key, String... values);

    String lpop(String key);

    List<String> lrange(String key, long start, long stop);

    String lindex(String key, long index);

    String lset(String key, long index, String value);

    Long llen(String key);

    Long sadd(String key, String... members);

    Long srem(String key, String... members);

    Set<String> smembers(String key);

    Long scard(String key);

    Long hset(String key, String field, String value);

    String hget(String key, String field);

    Long publish(String channel, String message);

    String set(byte[] key, byte[] value);

    String setex(byte[] key, int seconds, byte[] value);

    byte[] get(byte[] key);

    Long hset(byte[] key, byte[] field, byte[] value);

    String hmset(byte[] key, Map<byte[], byte[]> hash);

    byte[] hget(byte[] key, byte[] field);

    Map<byte[], byte[]> hgetAll(byte[] key);

    List<byte[]> hmget(byte[] key, byte[]... fields);

    Object eval(String script, List<String> keys, List<String> args);

    Object eval(String script, String key, List<String> args);

    Object eval(byte[] script, List<byte[]> keys, List<byte[]> args);

    void close();
}
