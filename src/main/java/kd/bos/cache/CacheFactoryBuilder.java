/*
 * Every build call creates a fresh CacheFactoryImpl; the builder itself keeps no state.
 */
package kd.bos.cache;

/**
 * Builds the factory that CacheFactory.getCommonCacheFactory shares.
 */
public class CacheFactoryBuilder {

    public CacheFactory build() {
        return new CacheFactoryImpl();
    }
}
