/*
 * Limits Redis writes per request using two counters kept in ThreadTruck: a write count and a byte
 * total. When limiting is on, init stores a count of 0 and a size of 0. Each check adds to these
 * counters before a write and throws KDException once a limit is reached; a rejection also reports
 * a limit event and increments counter. end logs a warning when a counter has reached the warning
 * level but is still below its maximum. If the counters were never initialised, the checks do
 * nothing. Limits are read from system properties on every call.
 */
package kd.bos.cache.redis;

import java.util.Map;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.govern.eventdata.reporter.EventDataReporter;
import kd.bos.govern.eventdata.types.LimitEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.monitor.sdk.KDCounter;
import kd.bos.thread.ThreadTruck;
import kd.bos.util.StringUtils;

/**
 * Redis缓存限流器
 */
public class CacheLimiter { 
	
	private static final Log log = LogFactory.getLog(CacheLimiter.class);	
	/**
	 * Incremented on every rejection, whether for write count or for total size.
	 */
	public static final KDCounter counter = KDCounter.build("redis_rate_limiter", "Redis Rate Limiter");

	/**
	 * 校验写入请求数是否超过上限
	 */
	public static void checkCount() { 
		if (!CacheLimiterConfig.isLimit()) {
			return;
		}
		// Null means init has not run for this request, so nothing is counted.
		Object count = ThreadTruck.get(CacheLimiterConfig.CACHE_ACCESS_COUNT);
		if (count == null) {
			return;
		}
		int accessCount = (Integer)count;
		// Rejects once the stored count reaches the maximum: with the default of 500000, writes
		// that see counts 0 through 499999 pass, and the 500001st write throws.
		if (accessCount >= getMaxCount()) {
			String msg = "Operate was terminated by Cache Limiter. maxCount: " + getMaxCount();
			EventDataReporter.report(LimitEvent.ComponentLimitEvent.getInstance(), msg);
			counter.inc();
			throw new KDException(BosErrorCode.redisCacheOverMaxCount, msg);
		}
		// Stored only after the check passes, so a rejected write is not counted.
		ThreadTruck.put(CacheLimiterConfig.CACHE_ACCESS_COUNT, ++accessCount);
	}

	/**
	 * 校验写入数据量是否超过上限
	 * @param value 写入的数据
	 */
	public static void checkCountTotalSize(byte[] value) {
		if (value == null) {
			return;
		}
		checkCountTotalSize(value.length);
	}

	/**
	 * 校验写入数据量是否超过上限
	 * @param valueSize 写入数据量
	 */
	public static void checkCountTotalSize(long valueSize) {
		// Does not check isLimit itself; it relies on init having created the size slot, and
		// without that slot the count is not checked either.
		Object size = ThreadTruck.get(CacheLimiterConfig.CACHE_ACCESS_SIZE);
		if (size == null) {
			return;
		}
		// The count is checked and incremented first, so a write over the count limit throws
		// before its size is added; a size rejection still leaves the count incremented.
		checkCount();
		long totalSize = (Long)size + valueSize;
		// Example with the default 1073741824: a stored total of 1073741000 plus a 1000-byte value
		// gives 1073742000, which is rejected and not saved.
		if (totalSize >= getMaxTotalSize()) {
			String msg = "Operate was terminated by Cache Limiter. maxTotalSize: " + getMaxTotalSize();
			EventDataReporter.report(LimitEvent.ComponentLimitEvent.getInstance(), msg);
			counter.inc();
			throw new KDException(BosErrorCode.redisCacheOverMaxTotalSize, msg);
		}
		ThreadTruck.put(CacheLimiterConfig.CACHE_ACCESS_SIZE, totalSize);
	}

	/**
	 * 校验写入数据量是否超过上限
	 * @param value 写入的数据
	 */
	static void checkCountTotalSize(String value) {
	    // A null or empty string skips both the count and the size check.
	    if (StringUtils.isEmpty(value)) {
            return;
        }
		checkCountTotalSize(Utf8ByteCounter.calculateUtf8ByteSize(value));
	}

	/**
	 * 校验写入数据量是否超过上限
	 * @param keyValues 写入的数据
	 */
	static void checkCountTotalSize(Map<String, String> keyValues) {
		// A null or empty map does not count as a write at all.
		if (keyValues == null || keyValues.size() == 0) {
			return;
		}
		Object size = ThreadTruck.get(CacheLimiterConfig.CACHE_ACCESS_SIZE);
		if (size == null) {
			return;
		}
		// The whole map counts as one write toward the count limit, while the sizes of all its
		// keys and values add to the total.
		checkCount();
		long totalSize = (Long)size;
		for (Map.Entry<String, String> entry : keyValues.entrySet()) {
			// Null or empty keys and values add 0 bytes.
			totalSize += getLength(entry.getKey()) + getLength(entry.getValue());
		}
		if (totalSize >= getMaxTotalSize()) {
			String msg = "Operate was terminated by Cache Limiter. maxTotalSize: " + getMaxTotalSize();
			EventDataReporter.report(LimitEvent.ComponentLimitEvent.getInstance(), msg);
			counter.inc();
			throw new KDException(BosErrorCode.redisCacheOverMaxTotalSize, msg);
		}
		ThreadTruck.put(CacheLimiterConfig.CACHE_ACCESS_SIZE, totalSize);
	}

	/**
	 * 校验写入数据量是否超过上限
	 * @param mapValues 写入的数据
	 */
	static void checkCountTotalByteSize(Map<byte[], byte[]> mapValues) {
		if (mapValues == null || mapValues.size() == 0) {
			return;
		}
		Object size = ThreadTruck.get(CacheLimiterConfig.CACHE_ACCESS_SIZE);
		if (size == null) {
			return;
		}
		checkCount();
		long totalSize = (Long)size;
		for (Map.Entry<byte[], byte[]> entry : mapValues.entrySet()) {
            totalSize += getLength(entry.getKey()) + getLength(entry.getValue());
		}
		if (totalSize >= getMaxTotalSize()) {
			String msg = "Operate was terminated by Cache Limiter. maxTotalSize: " + getMaxTotalSize();
			EventDataReporter.report(LimitEvent.ComponentLimitEvent.getInstance(), msg);
			counter.inc();
			throw new KDException(BosErrorCode.redisCacheOverMaxTotalSize, msg);
		}
		ThreadTruck.put(CacheLimiterConfig.CACHE_ACCESS_SIZE, totalSize);
	}

	/**
	 * 返回当前请求写入次数
	 */
	public static int currentCount() {
		Object count = ThreadTruck.get(CacheLimiterConfig.CACHE_ACCESS_COUNT);
		// Returns 0 when init has not run or limiting is off.
		return count == null ? 0 : (int)count;
	}

	/**
	 * 返回当前请求写入数据量
	 */
	public static long currentSize() {
		Object count = ThreadTruck.get(CacheLimiterConfig.CACHE_ACCESS_SIZE);
		return count == null ? 0 : (long)count;
	}

	/**
	 * 初始化
	 */
	public static void init() {
		// Counters that already exist are kept, so calling init again in the same request does not
		// reset them.
		if (!CacheLimiterConfig.isLimit()) {
			return;
		}
		Object count = ThreadTruck.get(CacheLimiterConfig.CACHE_ACCESS_COUNT);
		Object size = ThreadTruck.get(CacheLimiterConfig.CACHE_ACCESS_SIZE);
		if (count == null) {
			ThreadTruck.put(CacheLimiterConfig.CACHE_ACCESS_COUNT, 0);
		}
		if (size == null) {
			ThreadTruck.put(CacheLimiterConfig.CACHE_ACCESS_SIZE, (long)0);
		}
	}

	/**
	 * 写入请求结束
	 */
	public static void end() {
		if (!CacheLimiterConfig.isLimit()) {
			return;
		}
		Object count = ThreadTruck.get(CacheLimiterConfig.CACHE_ACCESS_COUNT);
		if (count != null) {
			int accessCount = (int)count;
			// Warns only between the warning level and the maximum; at the maximum the write was
			// already rejected and reported. Example: max 500000 at 80% warns for counts 400000 to
			// 499999.
			if (accessCount < getMaxCount() && accessCount >= getWarnCount()) {
				log.warn("Redis access count exceeds the warning threshold. access count: " + accessCount
						+ ", warning threshold: " + getWarnCount());
			}
		}

		Object size = ThreadTruck.get(CacheLimiterConfig.CACHE_ACCESS_SIZE);
		if (size != null) {
			long totalSize = (long)size;
			if (totalSize < getMaxTotalSize() && totalSize >= getWarnTotalSize()) {
				log.warn("Total size write into Redis exceeds the warning threshold. total size: " + totalSize
						+ ", warning threshold: " + getWarnTotalSize() + " (Byte)");
			}
		}
	}

    private static int getLength(String str) {
        return StringUtils.isEmpty(str) ? 0 : Utf8ByteCounter.calculateUtf8ByteSize(str);
    }

    private static int getLength(byte[] bytes) {
        return bytes == null ? 0 : bytes.length;
    }

	private static int getMaxCount() {
		// Integer.getInteger falls back to the default when the system property is absent or not a
		// number.
		return Integer.getInteger(CacheLimiterConfig.MAX_COUNT, CacheLimiterConfig.DEFAULT_MAX_COUNT);
	}

	private static long getMaxTotalSize() {
		return Long.getLong(CacheLimiterConfig.MAX_TOTAL_SIZE, CacheLimiterConfig.DEFAULT_MAX_TOTAL_SIZE);
	}

	private static int getWarnCount() {
		int threshold = thresholdRestrict(Integer.getInteger(CacheLimiterConfig.WARN_THRESHOLD, CacheLimiterConfig.DEFAULT_WARN_THRESHOLD));
		try {
			// Multiplies before dividing to keep precision: 500000 * 80 / 100 = 400000.
			return getMaxCount() * threshold / 100;
		} catch (Exception e) {
			log.error("get warn count error.", e);
		}
		return getMaxCount();
	}

	private static long getWarnTotalSize() {
		int threshold = thresholdRestrict(Integer.getInteger(CacheLimiterConfig.WARN_THRESHOLD, CacheLimiterConfig.DEFAULT_WARN_THRESHOLD));
		try {
			// With the defaults: 1073741824 * 80 / 100 = 858993459 bytes.
			return getMaxTotalSize() * threshold / 100L;
		} catch (Exception e) {
			log.error("get warn total size error.", e);
		}
		return getMaxTotalSize();
	}

	private static int thresholdRestrict(int threshold) {
		// Values outside 50 to 100 become 100, which makes the warning level equal to the maximum,
		// so end never logs a warning.
		if (threshold < 50 || threshold > 100) {
			threshold = 100;
		}
		return threshold;
	}
}
