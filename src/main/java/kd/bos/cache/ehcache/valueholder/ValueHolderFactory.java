/*
 * Hands out one shared, stateless holder to every caller.
 */
package kd.bos.cache.ehcache.valueholder;

import java.lang.ref.SoftReference;

/**
 * 堆内存缓存值的存放方式：软引用，内存不足时可被回收，回收后读取为null
 */
public class ValueHolderFactory {

    private static final ValueHolder SOFT_VALUE_HOLDER = new ValueHolder() {
        @Override
        public Object holdValue(Object value) {
            return new SoftReference<>(value);
        }

        @Override
        public Object originValue(Object held) {
            // Values not wrapped in a SoftReference pass through unchanged, so values stored
            // without this holder still read back.
            return held instanceof SoftReference ? ((SoftReference<?>) held).get() : held;
        }
    };

    public static ValueHolder get() {
        return SOFT_VALUE_HOLDER;
    }
}
