/*
 * Sets plain string values, hash fields and counters under keys of type K, each with an optional
 * expiry.
 */
package kd.bos.cache;

import java.util.Map;

import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

/**
 * 会话无关缓存的字符串操作，超时时间单位为秒
 */
@SdkPublic
@ScriptDeprecated
public interface SessionlessCache<K> {

    /**
     * Without a timeout, as RedisSessionlessCache shows, the value is set with no expiry.
     */
    void put(K key, String value);

    void put(K key, String value, int timeout);

    String get(K key);

    /**
     * 写入哈希的多个字段并设置过期时间
     */
    void put(K type, Map<String, String> keyValues, int timeout);

    /**
     * 写入哈希的一个字段并设置过期时间
     */
    void put(K type, String key, String value, int timeout);

    long inc(K key, int timeout);

    long dec(K key, int timeout);

    void remove(K key);
}
