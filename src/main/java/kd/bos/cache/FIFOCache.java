/*
 * String queues named by key: offer appends and poll takes the oldest.
 */
package kd.bos.cache;

/**
 * 先进先出队列
 */
@Deprecated
public interface FIFOCache {

    void offer(String key, String value);

    /**
     * 取出最早放入的值，队列为空时返回null
     */
    String poll(String key);
}
