/*
 * Guards values written to Redis against size limits read from system properties, throwing a
 * KDException once a single value, a hash field or a whole collection is too large. Each public
 * string check first compares cheap character counts and then UTF-8 byte sizes, so an oversized
 * string fails before it is encoded; the checkAndEncode methods also return the encoded bytes for
 * the caller to send. Limits and the on/off switch are re-read on every call, with a
 * region-specific property taking precedence over the global one. Every failure goes through
 * reportAndThrowException, which reports an event and increments a counter before throwing.
 */
package kd.bos.cache.redis;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.govern.eventdata.reporter.EventDataReporter;
import kd.bos.govern.eventdata.types.LimitEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

import redis.clients.jedis.exceptions.JedisDataException;

public class CacheValueLimiter {
    /**
     * 开关默认开启
     */
    private static final String CACHE_LIMIT_ENABLE = "redisCache.limit.enable";
    /**
     * single key value length default 100M, including key field and values
     */
    private static final String MAX_VALUE_KEY = "redisCache.limit.maxValueSize";
    /**
     * redisCache.{region}.limit.maxValueSize
     */
    private static final String MAX_REGION_VALUE_KEY = "redisCache.%s.limit.maxValueSize";
    /**
     * 集合对象的key值总大小
     */
    private static final String MAX_COLLECTION_VALUE_KEY = "redisCache.limit.maxCollectionValueSize";
    /**
     * redisCache.{region}.limit.maxCollectionValueSize
     */
    private static final String MAX_REGION_COLLECTION_VALUE_KEY = "redisCache.%s.limit.maxCollectionValueSize";

    private final Log log = LogFactory.getLog(CacheValueLimiter.class);
    /**
     * Used for whole-value and collection-total failures; %s receives the key or type name and %d
     * the limit in bytes.
     */
    public static final String CACHE_VALUE_OVER_MAX_VALUE_FORMAT = "the cache value of the key=>%s is over the maximum value size(%d bytes).";
    /**
     * Used when one field plus its value is too large, so the message names the field as well as
     * the key.
     */
    public static final String CACHE_FIELD_OVER_THE_MAX_VALUE_FORMAT = "the cache value of the key=>%s,field=>%s is over the maximum value size(%d bytes).";

    /**
     * 104857600 bytes, the fallback when neither the region nor the global property gives a
     * number.
     */
    private static final int DEFAULT_MAX_VALUE_SIZE = 100 * 1024 * 1024;
    /**
     * 209715200 bytes, the fallback for collection byte totals and also for the counts passed to
     * checkListSize.
     */
    private static final int DEFAULT_MAX_COLLECTION_VALUE_SIZE = 200 * 1024 * 1024;
    private static final Boolean DEFAULT_CACHE_LIMIT_ENABLE = true;
    /**
     * Never null; an empty or blank region means only the global properties are consulted.
     */
    private final String region;

    public CacheValueLimiter(String region) {
        this.region = region == null ? "" : region;
    }

    /**
     * One shared limiter per region name. An instance keeps nothing but its region and looks
     * limits up per call, so a cached instance still sees property changes.
     */
    private static final Map<String, CacheValueLimiter> LIMITER_MAP = new ConcurrentHashMap<>(2);

    public static CacheValueLimiter getLimiter(String region) {
        // Null and "" share one cache entry, the global-only limiter, and computeIfAbsent creates
        // each entry at most once.
        if (region == null) {
            region = "";
        }
        // 从缓存中获取Limiter实例
        return LIMITER_MAP.computeIfAbsent(region, CacheValueLimiter::new);
    }

    /**
     * Rejects null with a JedisDataException; the map and list encoders rely on this for null
     * keys, values and elements.
     */
    public byte[] encode(final String string) {
        if (string == null) {
            throw new JedisDataException("value sent to redis cannot be null");
        }

        return string.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * 校验这个应UTF8的字节数不能超过最大值
     *
     * @param key   缓存的key
     * @param value 明文string类型对应的value
     */
    public void checkStringValue(String key, String value) {
        // The character pre-check runs first; UTF-8 never needs fewer bytes than a string has
        // UTF-16 units, so a value failing it would fail the byte check too.
        this.checkValueLengthFirst(key, value, this.getMaxValueSize());

        // Measured through Utf8ByteCounter instead of getBytes, because this method only validates
        // and has no bytes to hand back.
        long valueBytes = Utf8ByteCounter.calculateUtf8ByteSize(value);
        if (isEnableLimit() && valueBytes > this.getMaxValueSize()) {
            String msg = String.format(CACHE_VALUE_OVER_MAX_VALUE_FORMAT, key, this.getMaxValueSize());
            reportAndThrowException(msg);
        }
    }

    /**
     * UTF8转换后的字节数不能超过最大值
     *
     * @param key   缓存的key
     * @param value 明文string类型对应的value
     * @return UTF8编码后的字节
     */
    public byte[] checkAndEncodeStringValue(String key, String value) {
        // 明文字符的个数已超过最大值时直接报错，不必再做UTF8转码
        this.checkValueLengthFirst(key, value, this.getMaxValueSize());

        //先转码再看长度
        byte[] valueBytes = this.encode(value);
        // Example with the default limit: 40,000,000 CJK characters pass the character check but
        // encode to 120,000,000 bytes, which exceeds 104857600 and throws.
        if (isEnableLimit() && valueBytes.length > this.getMaxValueSize()) {
            String msg = String.format(CACHE_VALUE_OVER_MAX_VALUE_FORMAT, key, this.getMaxValueSize());
            reportAndThrowException(msg);
        }
        return valueBytes;
    }

    /**
     * 明文value的长度快速判断，不做UTF8字符编码
     *
     * @param key          缓存的key
     * @param value        明文string类型对应的value
     * @param maxValueSize limit
     */
    private void checkValueLengthFirst(String key, String value, long maxValueSize) {
        // Null values skip this check; in checkAndEncodeStringValue the following encode call then
        // rejects them.
        if (isEnableLimit() && value != null && value.length() > maxValueSize) {
            String msg = String.format(CACHE_VALUE_OVER_MAX_VALUE_FORMAT, key, maxValueSize);
            reportAndThrowException(msg);
        }
    }

    /**
     * Always ends by throwing, so callers never continue after a failed check; the report and
     * counter increment come first, so the rejection is recorded even if the exception is later
     * caught.
     */
    private static void reportAndThrowException(final String msg) {
        EventDataReporter.report(LimitEvent.ComponentLimitEvent.getInstance(), msg);
        CacheLimiter.counter.inc();
        throw new KDException(BosErrorCode.redisCacheOverMaxSize, msg);
    }

    /**
     * 校验这个byte[]类型value值，这个类型的不用做字符编码转换，就直接判断字节大小即可
     *
     * @param keyBytes   key
     * @param valueBytes value
     */
    public void checkByteValue(byte[] keyBytes, byte[] valueBytes) {
        // The key bytes are decoded only on the failure path, purely to build the message.
        if (isEnableLimit() && valueBytes.length > this.getMaxValueSize()) {
            String key = new String(keyBytes, StandardCharsets.UTF_8);
            String msg = String.format(CACHE_VALUE_OVER_MAX_VALUE_FORMAT, key, this.getMaxValueSize());
            reportAndThrowException(msg);
        }
    }

    /**
     * UTF8转换后的字节数不能超过最大值
     *
     * @param type          redis key, 打印日志非分片或者分区组名
     * @param keyValuesMap map
     * @return byte[]
     */
    public Map<byte[], byte[]> checkAndEncodeMapValue(String type, Map<String, String> keyValuesMap) {
        // The character pre-check covers the whole map before anything is encoded, so an oversized
        // map fails without allocating byte arrays.
        this.checkMapValuesLengthFirst(type, keyValuesMap);
        Map<byte[], byte[]> byteKeyValuesMap = new HashMap<>(keyValuesMap.size());
        int totalSize = 0;
        for (Map.Entry<String, String> entry : keyValuesMap.entrySet()) {
            byte[] keyBytes = this.encode(entry.getKey());
            byte[] valueBytes = this.encode(entry.getValue());
            byteKeyValuesMap.put(keyBytes, valueBytes);
            // The entry is already in the result map when it is checked, but a failure throws, so
            // a partly filled map is never returned.
            if (isEnableLimit()) {
                checkByteMapItemValue(type, keyBytes, valueBytes);
                // The running total counts field and value bytes together. Example with the
                // defaults: three entries of 80 MiB each pass the 100 MiB per-entry check, but the
                // third lifts the total to 240 MiB, over 200 MiB, and throws.
                totalSize += keyBytes.length;
                totalSize += valueBytes.length;
                if (totalSize > this.getMaxCollectionValueSize()) {
                    String msg = String.format(CACHE_VALUE_OVER_MAX_VALUE_FORMAT, type, this.getMaxCollectionValueSize());
                    reportAndThrowException(msg);
                }
            }
        }
        return byteKeyValuesMap;
    }

    /**
     * 快速校验map中key+value的明文长度，不做编码处理
     *
     * @param type          redis key, 打印日志非分片或者分区组名
     * @param keyValuesMap map
     */
    private void checkMapValuesLengthFirst(String type, Map<String, String> keyValuesMap) {
        // With the limit off or a null map nothing is checked here and the caller proceeds to
        // encoding.
        if (!isEnableLimit() || keyValuesMap == null) {
            return;
        }
        long total = 0;
        for (Map.Entry<String, String> each : keyValuesMap.entrySet()) {
            // Field plus value characters are compared with the single-value limit; the sum of all
            // entries is compared with the collection limit.
            // A null value counts 0 here, so encode rejects it afterwards as a JedisDataException.
            long add = each.getKey().length() + (each.getValue() == null ? 0 : each.getValue().length());
            if (add > this.getMaxValueSize()) {
                String msg = String.format(CACHE_FIELD_OVER_THE_MAX_VALUE_FORMAT, type, each.getKey(), this.getMaxValueSize());
                CacheValueLimiter.reportAndThrowException(msg);
            }
            total += add;
        }
        if (total > this.getMaxCollectionValueSize()) {
            String msg = String.format(CACHE_VALUE_OVER_MAX_VALUE_FORMAT, type, this.getMaxCollectionValueSize());
            CacheValueLimiter.reportAndThrowException(msg);
        }
    }

    /**
     * 校验这个byte[], byte[] 类型value值不用做字符编码转换，就直接判断字节大小即可
     *
     * @param keyBytes    key
     * @param mapValues mapValues
     */
    public void checkByteMapValue(byte[] keyBytes, Map<byte[], byte[]> mapValues) {
        // Same running total as checkAndEncodeMapValue, but the bytes arrive already encoded, so
        // there is no character pre-check.
        if (!isEnableLimit()) {
            return;
        }
        int totalSize = 0;
        for (Map.Entry<byte[], byte[]> entry : mapValues.entrySet()) {
            checkByteMapItemValue(keyBytes, entry.getKey(), entry.getValue());
            totalSize += entry.getKey().length;
            totalSize += entry.getValue().length;
            if (totalSize > this.getMaxCollectionValueSize()) {
                String key = new String(keyBytes, StandardCharsets.UTF_8);
                String msg = String.format(CACHE_VALUE_OVER_MAX_VALUE_FORMAT, key, this.getMaxCollectionValueSize());
                reportAndThrowException(msg);
            }
        }
    }

    /**
     * Each element must fit the single-value limit and the sum of element bytes must fit the
     * collection limit; unlike the map checks, no key bytes are added to the total.
     */
    public byte[][] checkAndEncodeListValue(String key, String[] strings) {
        this.checkListValuesLengthFirst(key, strings);
        byte[][] byteStrings = new byte[strings.length][];

        int totalSize = 0;
        // Key "users" labels element 2 as "users[2]" in a failure message, so the offending
        // element can be found.
        for (int i = 0; i < strings.length; i++) {
            // 使用索引生成唯一的key
            byteStrings[i] = this.checkAndEncodeStringValue(key + "[" + i + "]", strings[i]);
            if (isEnableLimit()) {
                totalSize = totalSize + byteStrings[i].length;
                if (totalSize > this.getMaxCollectionValueSize()) {
                    String msg = String.format(CACHE_VALUE_OVER_MAX_VALUE_FORMAT, key, this.getMaxCollectionValueSize());
                    reportAndThrowException(msg);
                }
            }
        }
        return byteStrings;
    }

    /**
     * 快速校验list values 的明文长度，不做编码处理
     *
     * @param key       redis key, 打印日志非分片或者分区组名
     * @param strings values
     */
    private void checkListValuesLengthFirst(String key, String[] strings) {
        if (!isEnableLimit() || strings == null) {
            return;
        }
        long total = 0;
        for (String value : strings) {
            // Only element characters are summed here; each element's own single-value limit is
            // enforced later through checkAndEncodeStringValue.
            total += value.length();
        }
        if (total > this.getMaxCollectionValueSize()) {
            String msg = String.format(CACHE_VALUE_OVER_MAX_VALUE_FORMAT, key, this.getMaxCollectionValueSize());
            reportAndThrowException(msg);
        }
    }

    /**
     * 操作set,hset, sortSet类型数据,每次只能Key单个key+value的值不能超过最大限制值
     *
     * @param keyBytes   redis key
     * @param fieldBytes setkey
     * @param value      setValue
     */
    public void checkByteMapItemValue(byte[] keyBytes, byte[] fieldBytes, byte[] value) {
        if (!isEnableLimit()) {
            return;
        }
        // Field and value lengths are added, so a 60 MiB field with a 50 MiB value fails the 100
        // MiB default even though neither is over it alone.
        int valueByteSize = fieldBytes.length + value.length;
        if (valueByteSize > this.getMaxValueSize()) {
            String keyString = new String(keyBytes, StandardCharsets.UTF_8);
            String fieldString = new String(fieldBytes, StandardCharsets.UTF_8);
            String msg = String.format(CACHE_FIELD_OVER_THE_MAX_VALUE_FORMAT, keyString, fieldString, this.getMaxValueSize());
            reportAndThrowException(msg);
        }
    }

    /**
     * 操作set,hset, sortSet类型数据,每次只能Key单个key+value的值不能超过最大限制值
     *
     * @param key          redis key, 打印日志非分片或者分区组名
     * @param fieldBytes fieldBytes
     * @param value      setValue
     */
    public void checkByteMapItemValue(String key, byte[] fieldBytes, byte[] value) {
        // Same check as the byte[]-key overload; the key is already a String, so only the field is
        // decoded for the message.
        if (!isEnableLimit()) {
            return;
        }
        int valueByteSize = fieldBytes.length + value.length;
        if (valueByteSize > this.getMaxValueSize()) {
            String fieldString = new String(fieldBytes, StandardCharsets.UTF_8);
            String msg = String.format(CACHE_FIELD_OVER_THE_MAX_VALUE_FORMAT, key, fieldString, this.getMaxValueSize());
            reportAndThrowException(msg);
        }
    }

    /**
     * 单个value的最大字节数限制
     */
    int getMaxValueSize() {
        // Resolution order: numeric region property, then global property, then 104857600.
        return getMaxValueSize(MAX_VALUE_KEY, MAX_REGION_VALUE_KEY, DEFAULT_MAX_VALUE_SIZE);
    }

    private int getMaxValueSize(String commandValueKey, String regionValueKeyFormat, int defaultValue) {

        if (StringUtils.isBlank(region)) {
            // Integer.getInteger returns the default when the property is missing or is not a
            // decodable integer.
            return Integer.getInteger(commandValueKey, defaultValue);
        }

        // 优先取分区配置，非数字时退回到全局配置
        String regionConfigKey = String.format(regionValueKeyFormat, region);
        String regionConfigValue = System.getProperty(regionConfigKey);
        // isNumeric accepts digits only, so a signed or blank region value also falls back to the
        // global setting, as toInt does for digits past the int range. Example: region "order"
        // reads redisCache.order.limit.maxValueSize.
        if (StringUtils.isNumeric(regionConfigValue)) {
            return NumberUtils.toInt(regionConfigValue, Integer.getInteger(commandValueKey, defaultValue));
        }
        return Integer.getInteger(commandValueKey, defaultValue);
    }

    /**
     * 用于集合对象的key的大小和个数做限制
     */
    int getMaxCollectionValueSize() {
        // Same lookup with the collection property names and a 209715200 default.
        return getMaxValueSize(MAX_COLLECTION_VALUE_KEY, MAX_REGION_COLLECTION_VALUE_KEY, DEFAULT_MAX_COLLECTION_VALUE_SIZE);
    }

    private boolean isEnableLimit() {
        // Read on every call with default "true"; Boolean.parseBoolean treats any value other than
        // "true", ignoring case, as false, which turns every check off.
        String value = System.getProperty(CACHE_LIMIT_ENABLE, DEFAULT_CACHE_LIMIT_ENABLE.toString());
        try {
            return Boolean.parseBoolean(value);
        } catch (Exception e) {
            log.error("the value of the key[" + CACHE_LIMIT_ENABLE + "] is illegal boolean: " + value);
            return DEFAULT_CACHE_LIMIT_ENABLE;
        }

    }

    /**
     * 用于集合对象的key的大小和个数做限制
     *
     * @param key  缓存的key
     * @param size 集合数量
     */
    public void checkListSize(String key, long size) {
        // The count is compared with the same property as the collection byte total, so under the
        // default any count up to 209715200 is allowed.
        if (isEnableLimit() && size > this.getMaxCollectionValueSize()) {
            String msg = String.format(CACHE_VALUE_OVER_MAX_VALUE_FORMAT, key, this.getMaxCollectionValueSize());
            reportAndThrowException(msg);
        }
    }
}
