/*
 * Adds up sizes of strings, byte arrays and their lists, sets, arrays and maps, returning a long
 * total. String forms delegate each element to Utf8ByteCounter.calculateUtf8ByteSize, byte[] forms
 * use array lengths, and map forms add keys and values together. A null container gives 0.
 */
package kd.bos.cache.redis;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 计算字节长度工具类
 *
 */
public class SizeUtils {

    public static long size(String value) {
        return Utf8ByteCounter.calculateUtf8ByteSize(value);
    }

    public static long size(List<String> values) {
        long valueSize = 0;
        // Elements go to Utf8ByteCounter as they are, null ones included; the byte[] overloads
        // below skip null elements instead.
        if (values != null) {
            for (String value : values) {
                valueSize += Utf8ByteCounter.calculateUtf8ByteSize(value);
            }
        }
        return valueSize;
    }

    public static long size(String[] values) {
        long valueSize = 0;
        if (values != null) {
            for (String value : values) {
                valueSize += Utf8ByteCounter.calculateUtf8ByteSize(value);
            }
        }
        return valueSize;
    }

    public static long size(Set<String> values) {
        long valueSize = 0;
        if (values != null) {
            for (String value : values) {
                valueSize += Utf8ByteCounter.calculateUtf8ByteSize(value);
            }
        }
        return valueSize;
    }

    public static long size(Map<String, String> values) {
        long valueSize = 0;
        if (values != null) {
            for (Map.Entry<String, String> entry : values.entrySet()) {
                valueSize += Utf8ByteCounter.calculateUtf8ByteSize(entry.getKey());
                valueSize += Utf8ByteCounter.calculateUtf8ByteSize(entry.getValue());
            }
        }
        return valueSize;
    }

    public static long byteSize(byte[] value) {
        long valueSize = 0;
        if (value != null) {
            valueSize = value.length;
        }
        return valueSize;
    }

    public static long byteSize(List<byte[]> values) {
        long valueSize = 0;
        if (values != null) {
            for (byte[] value : values) {
                if (value == null) {
                    continue;
                }
                // Summed in a long, so totals beyond Integer.MAX_VALUE are kept.
                valueSize += value.length;
            }
        }
        return valueSize;
    }

    public static long byteSize(Set<byte[]> values) {
        long valueSize = 0;
        if (values != null) {
            for (byte[] value : values) {
                if (value == null) {
                    continue;
                }
                valueSize += value.length;
            }
        }
        return valueSize;
    }

    /**
     * Null keys or values add nothing; for example, an entry of three key bytes mapped to null
     * totals 3.
     */
    public static long byteSize(Map<byte[], byte[]> values) {
        long valueSize = 0;
        if (values != null) {
            for (Map.Entry<byte[], byte[]> entry : values.entrySet()) {
                byte[] key = entry.getKey();
                if (key != null) {
                    valueSize += key.length;
                }
                byte[] value = entry.getValue();
                if (value != null) {
                    valueSize += value.length;
                }
            }
        }
        return valueSize;
    }
}
