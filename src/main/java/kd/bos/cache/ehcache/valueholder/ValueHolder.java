/*
 * Implementations must make originValue undo holdValue for every value they wrap.
 */
package kd.bos.cache.ehcache.valueholder;

/**
 * 缓存值的存放方式：写入时包装，读取时还原
 */
public interface ValueHolder {

    Object holdValue(Object value);

    Object originValue(Object held);
}
