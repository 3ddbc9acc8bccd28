/*
 * Holds the property names and defaults for the Redis cache limiter, the ThreadTruck keys for its
 * per-request counters, and the switch that turns limiting on. Limiting is on only after system
 * boot has finished and the tenant property redisCache.limit.enable is true.
 */
package kd.bos.cache.redis;

import kd.bos.tenant.NewTenantParamUtils;
import kd.bos.util.LimiterUtil;

public class CacheLimiterConfig {
    private static final String LIMIT_ENABLE = "redisCache.limit.enable";
    public static final String MAX_COUNT = "redisCache.limit.maxCount";
    public static final String MAX_TOTAL_SIZE = "redisCache.limit.totalSize";
    public static final String WARN_THRESHOLD = "redisCache.limit.warn.threshold";
    public static final String CACHE_ACCESS_COUNT = "CACHE_ACCESS_COUNT";
    public static final String CACHE_ACCESS_SIZE = "CACHE_ACCESS_SIZE";
    public static final int DEFAULT_MAX_COUNT = 500000;
    /**
     * 1073741824 bytes is 1 GiB.
     */
    public static final long DEFAULT_MAX_TOTAL_SIZE = 1073741824L;
    public static final int DEFAULT_WARN_THRESHOLD = 80;

    /**
     * 配置项开启限流, 系统已启动完成
     */
    public static boolean isLimit() {
        return LimiterUtil.isSystemBootFinish()
            && Boolean.parseBoolean(NewTenantParamUtils.getProperty(LIMIT_ENABLE, "false"));
    }
}
