/*
 * Stand-in for the platform's HA cache module, which can back the distributed cache up in a
 * database: create hands back the region's distributed cache of the common factory, without backup.
 */
package kd.bos.cache.ha.adapter;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;

public class CacheAdapterFactoryImpl {

    public DistributeSessionlessCache create(DistributeCacheHAPolicy policy, String region) {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(region);
    }
}
