/*
 * Turns an exception from a Redis operation into a platform ErrorCode and a one-line message for
 * logs. getErrorCode picks the code from the exception's type, while buildJedisExceptionInfo adds
 * the exception message, the operation name and a rendering of the arguments that getArgsStrings
 * keeps short with TruncateUtils. Codes for Jedis exceptions come from a map filled once in the
 * static initializer and only read afterwards.
 */
package kd.bos.cache.redis;

import java.net.ConnectException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.ha.component.ComponentStatusManager;

import org.apache.commons.lang3.StringUtils;

import redis.clients.jedis.exceptions.InvalidURIException;
import redis.clients.jedis.exceptions.JedisAskDataException;
import redis.clients.jedis.exceptions.JedisBusyException;
import redis.clients.jedis.exceptions.JedisClusterException;
import redis.clients.jedis.exceptions.JedisClusterMaxAttemptsException;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisDataException;
import redis.clients.jedis.exceptions.JedisException;
import redis.clients.jedis.exceptions.JedisMovedDataException;
import redis.clients.jedis.exceptions.JedisNoReachableClusterNodeException;
import redis.clients.jedis.exceptions.JedisNoScriptException;
import redis.clients.jedis.exceptions.JedisRedirectionException;

/**
 * Redis异常转PLAT异常工具类
 */
public class RedisExceptionHelper {
    /**
     * Keyed by simple class name, so a lookup matches the exact exception class; a subclass
     * missing from the map does not inherit its parent's code.
     */
    private static final Map<String, ErrorCode> JEDISEXCEPTION_MAPPER_ERRORCODE = new HashMap<>();
    /**
     * Caps how many arguments are rendered; the rest are summarized as a count.
     */
    private static final int MAX_ARGS_LEN = 33;

    static {
        JEDISEXCEPTION_MAPPER_ERRORCODE.put(InvalidURIException.class.getSimpleName(), BosErrorCode.jedisInvalidURIException);
        JEDISEXCEPTION_MAPPER_ERRORCODE.put(JedisAskDataException.class.getSimpleName(), BosErrorCode.jedisAskDataException);
        JEDISEXCEPTION_MAPPER_ERRORCODE.put(JedisBusyException.class.getSimpleName(), BosErrorCode.jedisBusyException);
        JEDISEXCEPTION_MAPPER_ERRORCODE.put(JedisClusterException.class.getSimpleName(), BosErrorCode.jedisClusterException);
        // Three types share redisNotAvailable: connection failure, no reachable cluster node and
        // exhausted cluster attempts.
        JEDISEXCEPTION_MAPPER_ERRORCODE.put(JedisConnectionException.class.getSimpleName(), BosErrorCode.redisNotAvailable);
        JEDISEXCEPTION_MAPPER_ERRORCODE.put(JedisDataException.class.getSimpleName(), BosErrorCode.jedisDataException);
        JEDISEXCEPTION_MAPPER_ERRORCODE.put(JedisMovedDataException.class.getSimpleName(), BosErrorCode.jedisMovedDataException);
        JEDISEXCEPTION_MAPPER_ERRORCODE.put(JedisNoReachableClusterNodeException.class.getSimpleName(), BosErrorCode.redisNotAvailable);
        JEDISEXCEPTION_MAPPER_ERRORCODE.put(JedisNoScriptException.class.getSimpleName(), BosErrorCode.jedisNoScriptException);
        JEDISEXCEPTION_MAPPER_ERRORCODE.put(JedisRedirectionException.class.getSimpleName(), BosErrorCode.jedisRedirectionException);
        JEDISEXCEPTION_MAPPER_ERRORCODE.put(JedisException.class.getSimpleName(), BosErrorCode.jedisException);
        JEDISEXCEPTION_MAPPER_ERRORCODE.put(JedisClusterMaxAttemptsException.class.getSimpleName(), BosErrorCode.redisNotAvailable);

    }

    private RedisExceptionHelper() {
    }

    /**
     * Example: a JedisConnectionException with message "Connection refused", opt "get" and args
     * {"user:1"} gives redisNotAvailable and "Connection refused:[get][keys=>user:1]". A null ex
     * yields otherUnknow and "Exception is null" followed by the same suffixes.
     */
    public static Pair<ErrorCode, String> buildJedisExceptionInfo(Exception ex, String opt, String url, Object... args) {
        ErrorCode errorCode = getErrorCode(ex, url);
        StringBuilder msg = new StringBuilder();
        // The class name is prefixed only for unmapped exceptions, whose code alone does not say
        // what failed.
        if (errorCode.equals(BosErrorCode.otherUnknow)) {
            msg.append(ex != null ? ex.getClass().getSimpleName() + ": " : "");
        }
        msg.append(ex != null ? ex.getMessage() : "Exception is null");
        String optString = StringUtils.isBlank(opt) ? "" : ":[" + opt + "]";
        msg.append(optString);
        msg.append(getKeyAndArgsString(args));

        return new Pair<ErrorCode, String>(errorCode, msg.toString());
    }

    private static String getKeyAndArgsString(Object[] args) {
        // No arguments still produce a marker, so the message always ends with a keys section.
        if (args == null || args.length <= 0) {
            return "[keys=null]";
        } else {
            List<String> argsList = getArgsStrings(args);
            return String.format("[keys=>%s]", String.join(",", argsList));
        }
    }

    private static ErrorCode getErrorCode(Exception ex, String url) {
        ErrorCode errorCode;
        // instanceof is false for null, so a null exception falls through to otherUnknow.
        if (ex instanceof JedisException) {
            errorCode = JEDISEXCEPTION_MAPPER_ERRORCODE.get(ex.getClass().getSimpleName());
            if (errorCode == null) {
                errorCode = BosErrorCode.jedisUnkownException;
            }
        } else if (ex instanceof ConnectException) {
            errorCode = BosErrorCode.redisConnection;
            // A ConnectException is raised to redisNotAvailable when
            // ComponentStatusManager.isException reports true for this url.
            if (ComponentStatusManager.isException(url)) {
                errorCode = BosErrorCode.redisNotAvailable;
            }

        } else {
            errorCode = BosErrorCode.otherUnknow;
        }
        return errorCode;
    }

    /**
     * key的输出是不截断的，但是value的输出都要截断.且输出有限制个数
     *
     * @param args key or value
     * @return string
     */
    private static List<String> getArgsStrings(Object[] args) {
        // Example: 40 arguments render the first 33, followed by "... (7 more elements)".
        int len = Math.min(MAX_ARGS_LEN, args.length);
        List<String> argsList = new ArrayList<>(len);
        for (int i = 0; i < len; i++) {
            Object each = args[i];
            // 第一个必定为key，不做截断
            boolean isFirst = i == 0;
            String truncatedArg;
            // byte[] and String are shown in full at index 0 and cut to 128 characters elsewhere;
            // a String[] is always cut, even at index 0.
            if (each instanceof byte[]) {
                truncatedArg = isFirst ? new String((byte[]) each, StandardCharsets.UTF_8)
                    : TruncateUtils.truncateBytes2UTF8String((byte[]) each);
            } else if (each instanceof String[]) {
                truncatedArg = TruncateUtils.truncateValues((String[]) each);
            } else if (each instanceof String) {
                truncatedArg = isFirst ? (String) each : TruncateUtils.truncateValue((String) each);
            } else {
                // Other objects are named by class only, so their contents never reach the
                // message.
                truncatedArg = each == null ? "null" : each.getClass().getSimpleName();
            }
            argsList.add(truncatedArg);
        }
        if (args.length > MAX_ARGS_LEN) {
            argsList.add(TruncateUtils.MORE_BEGIN + (args.length - MAX_ARGS_LEN) + TruncateUtils.MORE_ELEMENTS_END);
        }
        return argsList;
    }
}
