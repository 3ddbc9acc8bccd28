/*
 * Checks that the common cache factory is a CacheFactoryImpl and that repeated calls return that
 * same instance rather than building a new one.
 */
package kd.bos.cache;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class CacheFactoryTest {

    @Test
    void sharedFactoryIsBuiltOnce() {
        CacheFactory factory = CacheFactory.getCommonCacheFactory();
        assertInstanceOf(CacheFactoryImpl.class, factory);
        assertSame(factory, CacheFactory.getCommonCacheFactory());
    }
}
