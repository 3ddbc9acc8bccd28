/*
 * The identity holder: values are stored and returned unchanged, with no wrapping.
 */
package kd.bos.cache.ehcache.valueholder;

/**
 * 按原样存放缓存值
 */
public class NormalValueHolder implements ValueHolder {

    @Override
    public Object holdValue(Object value) {
        return value;
    }

    @Override
    public Object originValue(Object held) {
        return held;
    }
}
