/* Stand-in for the platform's error code list: the codes the cache module raises. */
package kd.bos.exception;

public class BosErrorCode {

    public static final ErrorCode nullError = of("nullError", "%s");
    public static final ErrorCode bOSNotImplemented = of("bOSNotImplemented", "not implemented: %s %s");
    public static final ErrorCode otherUnknow = of("otherUnknow", "%s");
    public static final ErrorCode redisConnection = of("redisConnection", "%s");
    public static final ErrorCode redisNotAvailable = of("redisNotAvailable", "redis not available: %s");
    public static final ErrorCode redisWrite = of("redisWrite", "redis write error: %s");
    public static final ErrorCode redisCacheOverMaxSize = of("redisCacheOverMaxSize", "%s");
    public static final ErrorCode redisCacheOverMaxCount = of("redisCacheOverMaxCount", "%s");
    public static final ErrorCode redisCacheOverMaxTotalSize = of("redisCacheOverMaxTotalSize", "%s");
    public static final ErrorCode jedisInvalidURIException = of("jedisInvalidURIException", "%s");
    public static final ErrorCode jedisAskDataException = of("jedisAskDataException", "%s");
    public static final ErrorCode jedisBusyException = of("jedisBusyException", "%s");
    public static final ErrorCode jedisClusterException = of("jedisClusterException", "%s");
    public static final ErrorCode jedisDataException = of("jedisDataException", "%s");
    public static final ErrorCode jedisMovedDataException = of("jedisMovedDataException", "%s");
    public static final ErrorCode jedisNoScriptException = of("jedisNoScriptException", "%s");
    public static final ErrorCode jedisRedirectionException = of("jedisRedirectionException", "%s");
    public static final ErrorCode jedisException = of("jedisException", "%s");
    public static final ErrorCode jedisUnkownException = of("jedisUnkownException", "%s");

    private static ErrorCode of(String code, String message) {
        return new ErrorCode("bos." + code, message);
    }
}
