package kd.bos.cache;

import java.util.Map;

import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.annotation.SdkPublic;

/**
 * 本地内存缓存操作类<pre>
 * 主要用于需要存放session以外的数据的场合
 * 需要关注多线程场合，单个KEY值的竞争
 * </pre>
 */
@SdkPublic
@SdkDeprecated
public interface LocalMemoryCache {
    /**
     * 向本地缓存放数据
     * @param key
     * @param value
     */
    void put(String key, Object value);
    
    /**
     * 从本地缓存取数据
     * @param key
     */
    Object get(String key);
    
    /**
     * 批量get，如果不存在KEY，返回Map对应Key的value为null
     * @param keys
     */
    Map<String, Object> get(String... keys);
    
    /**
     * 批量从本地缓存删除对应Key的数据
     * @param keys
     */
    void remove(String... keys);
    
    /**
     * 从本地缓存删除Map中field对应的值，如果key对应的value不是map类型，则忽略操作
     * @param key
     * @param fields 
     */
    void removeMapFields(String key,String... fields);
    
    /**
     *  判断本地缓存是否存在Key值
     * @param key
     */
    boolean contains(String key);
    
    /**
     * 清除所有本地缓存数据
     */
    void clear();
}
