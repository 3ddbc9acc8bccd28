/*
 * Shortens values for log messages. Single strings are cut to 128 characters for values or 256 for
 * keys and followed by "... (N more characters)"; arrays, collections and maps show at most 32
 * elements inside [] or {}, with "... (N more elements)" for the rest and each element shortened
 * by the matching string rule. byte[] values are decoded only partly and report how many bytes
 * were left out.
 */
package kd.bos.cache.redis;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * 将一些内容过长的原始值的内容进行截取和表达
 *
 */
public class TruncateUtils {
    private TruncateUtils() {
    }

    /**
     * MORE_BEGIN, a count and one of the *_END suffixes form every omission marker, such as "...
     * (44 more characters)".
     */
    public static final String MORE_BEGIN = "... (";
    public static final String MORE_CHARACTERS_END = " more characters)";
    public static final String MORE_ELEMENTS_END = " more elements)";
    public static final String MORE_BYTES_END = " more bytes)";
    /**
     * Extra StringBuilder capacity reserved for the marker after the kept text.
     */
    public static final int MORE_CHARS_PADDING = 32;
    /**
     * 用于Map结构
     */
    private static final char[] MAP_TAGS = new char[]{'{', '}'};
    /**
     * 用于一般Collection和Array
     */
    private static final char[] ARRAY_TAGS = new char[]{'[', ']'};
    private static final String COLLECTION_SEPARATOR = ", ";
    public static final int MAX_VALUE_LEN = 128;
    public static final int MAX_KEY_LEN = 256;
    public static final int MAX_ELEMENTS_SIZE = 32;

    public static String truncateValue(String value) {
        return truncate(value, MAX_VALUE_LEN);
    }

    public static String truncateKey(String key) {
        return truncate(key, MAX_KEY_LEN);
    }


    public static String truncateKeys(String[] keys) {
        return truncateArray(keys, (k) -> truncateKey(k));
    }

    public static String truncateValues(String[] values) {
        return truncateArray(values, (v) -> truncateValue(v));
    }

    public static String truncateBytes2UTF8String(byte[] bytes) {
        if (bytes == null) {
            return null;
        }

        // UTF8单个字符最多4个字节
        int maxBytes = TruncateUtils.MAX_VALUE_LEN * 4;
        // Decoding at most 512 bytes keeps the work bounded for large arrays.
        String result = new String(bytes, 0, Math.min(maxBytes, bytes.length), StandardCharsets.UTF_8);
        if (result.length() > MAX_VALUE_LEN) {
            result = result.substring(0, MAX_VALUE_LEN);
            // Example: 1000 ASCII bytes decode to 512 characters, 128 are kept and the marker
            // reads "... (872 more bytes)".
            int more = bytes.length - Utf8ByteCounter.calculateUtf8ByteSize(result);
            StringBuilder sb = new StringBuilder(MAX_VALUE_LEN + MORE_CHARS_PADDING);
            sb.append(result);
            return appendMore(sb, more, MORE_BYTES_END).toString();
        } else {
            return result;
        }
    }

    public static String truncateValues(Collection<String> values) {
        if (values == null) {
            return null;
        }

        return truncate(values, ARRAY_TAGS, (v) -> truncateValue(v));
    }

    public static String truncateValues(Map<String, String> values) {
        if (values == null) {
            return null;
        }

        // Each entry renders as key=value, with the key cut at 256 and the value at 128
        // characters.
        return truncate(values.entrySet(), MAP_TAGS, (each) -> String.format("%s=%s", truncateKey(each.getKey()), truncateValue(each.getValue())));
    }

    private static <T> String truncateArray(T[] values, Function<T, String> mapper) {
        if (values == null) {
            return null;
        }

        // Only the first 32 array elements are copied; the count of the rest is passed on as
        // moreSize.
        int size = Math.min(values.length, MAX_ELEMENTS_SIZE);
        List<T> results = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            results.add(values[i]);
        }
        return truncate(results, ARRAY_TAGS, values.length - size, mapper);
    }

    private static <T> String truncate(Collection<T> values, char[] wrapperTags, Function<T, String> mapper) {
        return truncate(values, wrapperTags, 0, mapper);
    }

    private static <T> String truncate(Collection<T> values, char[] wrapperTags, int moreSize, Function<T, String> mapper) {
        StringBuilder sb = new StringBuilder();
        sb.append(wrapperTags[0]);
        boolean isFirst = true;
        int size = Math.min(values.size(), MAX_ELEMENTS_SIZE);
        // Example: a 40-element array arrives as 32 elements with moreSize 8, so 32 are printed
        // and the marker says 8 more; a 40-element collection gives size 32 and more 8 the same
        // way.
        int more = values.size() - size + moreSize;
        for (T each : values) {
            if (isFirst) {
                isFirst = false;
            } else {
                sb.append(COLLECTION_SEPARATOR);
            }
            sb.append(mapper.apply(each));
            // Stops after size elements; an empty collection never enters the loop and renders as
            // just the two tags.
            if (--size <= 0) {
                break;
            }
        }

        if (more > 0) {
            sb.append(COLLECTION_SEPARATOR);
            appendMore(sb, more, MORE_ELEMENTS_END);
        }
        sb.append(wrapperTags[1]);
        return sb.toString();
    }

    private static String truncate(String value, final int maxLen) {
        if (value == null || value.length() <= maxLen) {
            return value;
        }

        int more = value.length() - maxLen;
        StringBuilder sb = new StringBuilder(MAX_KEY_LEN + MORE_CHARS_PADDING);
        // Example with maxLen 256: a 300-character key keeps 256 characters and appends "... (44
        // more characters)".
        sb.append(value.substring(0, maxLen));
        return appendMore(sb, more, MORE_CHARACTERS_END).toString();
    }


    private static StringBuilder appendMore(StringBuilder sb, int more, String moreCharactersEnd) {
        sb.append(TruncateUtils.MORE_BEGIN);
        sb.append(more);
        sb.append(moreCharactersEnd);
        return sb;
    }

}
