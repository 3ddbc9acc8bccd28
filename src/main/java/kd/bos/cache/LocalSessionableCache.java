/*
 * Holds objects under a session id and a key, in this node's memory only.
 */
package kd.bos.cache;

/**
 * 本地用户会话缓存
 */
public interface LocalSessionableCache {

    void put(String sessionId, String key, Object value);

    Object get(String sessionId, String key);

    /**
     * 删除会话的全部数据
     */
    void remove(String sessionId);
}
