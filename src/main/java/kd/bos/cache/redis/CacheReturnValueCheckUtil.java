/*
 * Rejects a cache return value whose size reaches the configured limit, throwing KDException with
 * both the limit and the size, raw and formatted.
 */
package kd.bos.cache.redis;

import kd.bos.cache.CacheConfigKeys;
import kd.bos.cache.CacheErrorCodes;
import kd.bos.exception.KDException;
import kd.bos.redis.analysis.Sizes;

public class CacheReturnValueCheckUtil {

  private CacheReturnValueCheckUtil() {
  }

  public static void check(long size){
    long limit = CacheConfigKeys.getReturnValueLimit();
    // A size equal to the limit is rejected as well.
    if (size >= limit) {
      throw new KDException(
          CacheErrorCodes.CACHE_RETURN_VALUE_TOO_BIG, limit, Sizes.format(limit), size, Sizes.format(size));
    }
  }
  
}
