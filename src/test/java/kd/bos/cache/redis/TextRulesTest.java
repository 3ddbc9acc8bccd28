/*
 * Pins down the text rules the Redis cache uses when it reports keys and values and measures
 * payloads. TruncateUtils cuts strings, byte arrays and collections to fixed limits and notes what
 * was left out. RedisExceptionHelper turns an exception into an error code plus a message that
 * carries the command and its cut-down arguments. SizeUtils counts UTF-8 bytes. Each test calls
 * the static helpers directly on built inputs, so the tests share no state and may run in any
 * order.
 */
package kd.bos.cache.redis;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.apache.commons.lang3.StringUtils.repeat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.ConnectException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.exceptions.JedisAccessControlException;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisDataException;

class TextRulesTest {

    /**
     * Exactly the value limit, so adding characters to it crosses the limit by a known count.
     */
    private static final String X128 = repeat('x', 128);

    @Test
    void truncateTextAndBytes() {
        // 130 characters: the first 128 are kept and the note counts the 2 that were cut. At
        // exactly 128 nothing is added. Keys have the wider limit of 256.
        assertEquals(X128 + "... (2 more characters)", TruncateUtils.truncateValue(X128 + "xx"));
        assertEquals(X128, TruncateUtils.truncateValue(X128));
        assertNull(TruncateUtils.truncateValue(null));
        assertEquals(repeat('k', 256) + "... (1 more characters)", TruncateUtils.truncateKey(repeat('k', 257)));
        // Byte arrays are decoded as UTF-8 and cut to 128 characters, but the rest is counted in
        // bytes: 1000 ASCII bytes minus 128 leaves 872.
        assertEquals(X128 + "... (872 more bytes)", TruncateUtils.truncateBytes2UTF8String(repeat('x', 1000).getBytes(UTF_8)));
        // '中' takes 3 bytes in UTF-8, so 200 of them make 600 bytes; the 128 characters kept use
        // 384 of them, which leaves 216.
        assertEquals(repeat('中', 128) + "... (216 more bytes)",
            TruncateUtils.truncateBytes2UTF8String(repeat('中', 200).getBytes(UTF_8)));
    }

    @Test
    void truncateCollectionsTo32Elements() {
        String[] forty = new String[40];
        Arrays.fill(forty, "v");
        // Forty elements give 32 joined by ", " and then a note of the 8 left out, all in
        // brackets; an array and a List give the same text.
        String cut = "[" + repeat("v", ", ", 32) + ", ... (8 more elements)]";
        assertEquals(cut, TruncateUtils.truncateValues(forty));
        assertEquals(cut, TruncateUtils.truncateValues(Arrays.asList(forty)));
        assertNull(TruncateUtils.truncateValues((List<String>) null));
        // An empty array gives "[]", and a single 200-character key is kept whole because it is
        // under the 256-character key limit.
        assertEquals("[]", TruncateUtils.truncateKeys(new String[0]));
        assertEquals("[" + repeat('k', 200) + "]", TruncateUtils.truncateKeys(new String[] {repeat('k', 200)}));
        // In a map each value is cut by the 128-character value rule, while its key is left as it
        // is.
        assertEquals("{k=" + X128 + "... (1 more characters)}",
            TruncateUtils.truncateValues(Collections.singletonMap("k", X128 + "x")));
    }

    @Test
    void exceptionCodes() {
        // Each exception class is expected to get its own code. A JedisAccessControlException gets
        // the unknown-Jedis code, a plain java.net ConnectException gets the connection code, and
        // any other exception gets otherUnknow.
        assertCode(BosErrorCode.redisNotAvailable, new JedisConnectionException("x"));
        assertCode(BosErrorCode.jedisDataException, new JedisDataException("x"));
        assertCode(BosErrorCode.jedisUnkownException, new JedisAccessControlException("x"));
        assertCode(BosErrorCode.redisConnection, new ConnectException("x"));
        assertCode(BosErrorCode.otherUnknow, new IllegalStateException("x"));
    }

    /**
     * Runs a "get" for user "u" on key "k" and compares only the error code, which is the key of
     * the returned pair.
     */
    private static void assertCode(ErrorCode expected, Exception ex) {
        assertEquals(expected, RedisExceptionHelper.buildJedisExceptionInfo(ex, "get", "u", "k").getKey());
    }

    @Test
    void exceptionMessageCutsArguments() {
        // With a null exception the message says so, and with no key arguments the keys show as
        // null.
        assertEquals("Exception is null[keys=null]", RedisExceptionHelper.buildJedisExceptionInfo(null, " ", "u").getValue());
        // A non-Jedis exception shows its simple class name before its message; the Jedis
        // exception at the end of the next test shows only "bad". The command then follows in
        // brackets and the keys after "keys=>".
        assertEquals("IllegalStateException: boom:[get][keys=>k]",
            RedisExceptionHelper.buildJedisExceptionInfo(new IllegalStateException("boom"), "get", "u", "k").getValue());
        // The first argument is treated as the key: its 200 characters stay under the 256 limit.
        // The other 39 go through the value rules, so 32 are shown and 7 are noted (6 special ones
        // plus 27 "v"). The 513 bytes leave 385, the String[] prints as [a, b], the Integer prints
        // only its class name, and null prints as null.
        Object[] args = new Object[40];
        Arrays.fill(args, "v");
        args[0] = repeat('k', 200);
        args[1] = X128 + "x";
        args[2] = repeat('x', 513).getBytes(UTF_8);
        args[3] = new String[] {"a", "b"};
        args[4] = 5;
        args[5] = null;
        assertEquals("bad:[hset][keys=>" + repeat('k', 200) + "," + X128 + "... (1 more characters),"
                + X128 + "... (385 more bytes),[a, b],Integer,null," + repeat("v", ",", 27) + ",... (7 more elements)]",
            RedisExceptionHelper.buildJedisExceptionInfo(new JedisDataException("bad"), "hset", "u", args).getValue());
    }

    @Test
    void utf8Sizes() {
        // 1 + 2 + 3 + 4 bytes, and a lone surrogate is encoded as '?'
        assertEquals(11, SizeUtils.size("aé中\uD83D\uDE00\uD800"));
        // A null adds nothing: "a" is 1 byte and "中" is 3, which gives 4 for the list, the array
        // and the set alike.
        List<String> strings = Arrays.asList("a", null, "中");
        assertEquals(4, SizeUtils.size(strings));
        assertEquals(4, SizeUtils.size(strings.toArray(new String[0])));
        assertEquals(4, SizeUtils.size(new HashSet<>(strings)));
        // A map counts both keys and values: "ab" is 2 bytes and "中" is 3, which makes 5.
        assertEquals(5, SizeUtils.size(Collections.singletonMap("ab", "中")));
        // byteSize adds up the array lengths and counts a null as 0: 1 + 2 = 3.
        assertEquals(3, SizeUtils.byteSize(Arrays.asList(new byte[1], null, new byte[2])));
        // A null key or a null value in a map adds nothing, so the total is 2 + 1 = 3.
        Map<byte[], byte[]> bytes = new HashMap<>();
        bytes.put(new byte[2], null);
        bytes.put(null, new byte[1]);
        assertEquals(3, SizeUtils.byteSize(bytes));
    }
}
