/*
 * Defines the cache component's error codes. Each one is built by prefixing a short name and
 * embedding the full code at the head of its message template.
 */
package kd.bos.cache;

import kd.bos.exception.ErrorCode;

/**
 * 集中处理缓存组件的异常码.
 */
public class CacheErrorCodes {

    /**
     * 异常码前缀.
     */
    public static final String CACHE_ERROR_CODE_PREFIX = "bos.cache.";

    /**
     * 工具类要求的私有构造器.
     */
    private CacheErrorCodes() {
        // 私有构造函数。
    }

    /**
     * 生成一个错误码，添加到对应异常中.
     * @param errorCode 错误码
     * @param message 异常信息
     * @return
     */
    private static ErrorCode of(String errorCode, String message) {
        // For "cacheReturnValueTooBig" the code becomes bos.cache.cacheReturnValueTooBig. The
        // message starts with "[bos.cache.cacheReturnValueTooBig]: ", and its %s placeholders
        // remain for the thrower to fill.
        String fullErrorCode = String.format("%s%s", CACHE_ERROR_CODE_PREFIX, errorCode);
        return new ErrorCode(fullErrorCode, String.format("[%s]: %s", fullErrorCode, message));
    }

    /**
     * 缓存返回值太长
     */
    public static final ErrorCode CACHE_RETURN_VALUE_TOO_BIG =
            of("cacheReturnValueTooBig", "The return data is too large; it needs to be less than %s(%s), but it's actually %s(%s).");
}
