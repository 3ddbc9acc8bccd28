/*
 * Counts the bytes a string would take in UTF-8 in one pass over its chars, without building a
 * byte array.
 */
package kd.bos.cache.redis;

/**
 * 不做编码，直接计算字符串的UTF-8字节数；null为0
 */
public class Utf8ByteCounter {

    public static int calculateUtf8ByteSize(String value) {
        if (value == null) {
            return 0;
        }
        int size = 0;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c < 0x80) {
                size += 1;
            } else if (c < 0x800) {
                size += 2;
            } else if (Character.isHighSurrogate(c) && i + 1 < value.length() && Character.isLowSurrogate(value.charAt(i + 1))) {
                size += 4;
                // Skips the low surrogate, whose bytes are already in the pair's 4; a lone
                // surrogate falls through to the else branch.
                i++;
            } else {
                // 单独的代理字符按编码后的'?'计
                size += Character.isSurrogate(c) ? 1 : 3;
            }
        }
        return size;
    }
}
