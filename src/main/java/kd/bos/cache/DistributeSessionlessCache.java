package kd.bos.cache;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

import redis.clients.jedis.util.SafeEncoder;

/**
 * 会话无关的缓存接口
 * 目录
 *           1. 存取列表数据
 *           2. 存取Set集合数据
 *           3. 存取对象
 *
 */
@SdkPublic
@ScriptDeprecated
public interface DistributeSessionlessCache extends SessionlessCache<String> {

    public int addList(String key, String[] list);

    /**
     * 添加列表值，为列表添加新值集合
     * 
     * @param key
     * @param list
     * @param timeout
     * @return
     */
    public default int addList(String key, String[] list, int timeout) {
        // Without an explicit unit, the timeout is in seconds.
        return this.addList(key, list, timeout, TimeUnit.SECONDS);
    }
    
    /**
     * 添加列表值，为列表添加新值集合
     * 
     * @param key
     * @param list
     * @param timeout
     * @param timeUnit
     * @return
     */
    public int addList(String key, String[] list, int timeout, TimeUnit timeUnit);
    
    /**
     * 重置列表值，用新值列表重置原有列表
     * 
     * @param key
     * @param list
     * @param timeout
     * @return
     */
    public default int resetList(String key, String[] list, int timeout) {
        return this.resetList(key, list, timeout, TimeUnit.SECONDS);
    }
    
    /**
     * 重置列表值，用新值列表重置原有列表
     * 
     * @param key
     * @param list
     * @param timeout
     * @param timeUnit
     * @return
     */
    public int resetList(String key, String[] list, int timeout, TimeUnit timeUnit);

    public int insertList(String key, int index, String[] list);

    public void setListObject(String key, int index, String value);

    public String[] getList(String key);

    public String[] getList(String key, int start, int count);

    public String getListObject(String key, int index);

    public void removeListObject(String key, int index);

    public void removeListObjects(String key, int start, int count);

    public int getListLength(String key);

    public int addToSet(String key, String[] values);
    
    /**
     * 为set集合添加新值
     * @param key
     * @param values
     * @param timeout 超时时间，单位：秒
     * @return
     */
    public default int addToSet(String key, String[] values, int timeout) {
        // Without an explicit unit, the timeout is in seconds.
        return this.addToSet(key, values, timeout, TimeUnit.SECONDS);
    }
    
    
    /**
     * 为set集合添加新值
     * @param key
     * @param values
     * @param timeout 超时时间
     * @param timeUnit 超时时间单位
     * @return
     */
    public int addToSet(String key, String[] values, int timeout, TimeUnit timeUnit);

    public void removeSetValues(String key, String[] values);

    public String[] getSetValues(String key);

    public int getSetLength(String key);

    public void put(String key, byte[] value);

    public void put(String key, byte[] value, int timeToOut);

    public byte[] getByteValue(String key);

    public void hset(String key, byte[] field, byte[] value);

    public void hset(String key, byte[] field, byte[] value,int timeout);

    public void hmset(String key, Map<byte[], byte[]> hash);

    public void hmset(String key, Map<byte[], byte[]> hash,int timeout);

    public byte[] hget(String key, byte[] field);

    Map<byte[], byte[]> hgetAll(String key);

    List<byte[]> hmget(final String key, final byte[]... fields);
    
    @Deprecated
    public Object eval(String key, String script, List<String> keys);
    
    /**
     * 判断缓存是否已就绪
     * @return
     */
    public default boolean isAvailable() {
        // Reports ready unless an implementation overrides it.
        return true;
    }

    /**
     * 存储数据到缓存.
     *
     * @param key 键
     * @param value 值
     * @param timeToOut 超时时间
     */
    public default void put(byte[] key, byte[] value, int timeToOut) {
        // SafeEncoder decodes the key as UTF-8, so a byte key and its string form address the same
        // entry. Invalid UTF-8 bytes become replacement characters, so different byte keys can map
        // to one string.
        this.put(SafeEncoder.encode(key), value, timeToOut);
    }

    /**
     * 从缓存中获取数据.
     *
     * @param key 键
     * @return
     */
    public default byte[] get(byte[] key) {
        // Reads through getByteValue with the decoded string key.
        return this.getByteValue(SafeEncoder.encode(key));
    }

    /**
     * 清除指定 key 的数据.
     *
     * @param key 键
     */
    public default void remove(byte[] key) {
        // Decodes the key the same way as put and get, so a value stored by either form can be
        // removed by either.
        this.remove(SafeEncoder.encode(key));
    }

}
