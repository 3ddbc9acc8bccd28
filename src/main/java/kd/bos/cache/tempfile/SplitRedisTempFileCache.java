/*
 * Keeps each block in the shared distributed cache as numbered chunks plus a count key. read joins
 * the chunks in order, and a block counts as absent if the count key or any chunk is gone.
 */
package kd.bos.cache.tempfile;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.TempFileCacheType;

/**
 * Redis临时文件缓存: a file is split into chunks of at most CHUNK_SIZE bytes under the keys
 * "tempfile:{id}:{n}" of the distributed cache, so no value passes the value limits; the key
 * "tempfile:{id}" holds the chunk count and is written last. Every key gets the file's expiry. The
 * distributed cache is taken at each use, so building this opens no connection.
 */
public class SplitRedisTempFileCache extends AbstractTempFileCache {

    private static final int CHUNK_SIZE = 1024 * 1024;

    private static final String KEY_PREFIX = "tempfile:";

    public SplitRedisTempFileCache() {
        super(TempFileCacheType.REDIS);
    }

    private static DistributeSessionlessCache cache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
    }

    @Override
    protected void write(String id, byte[] block, int minute) {
        // Ceiling division: a 2,500,000-byte block gives (2,500,000 + 1,048,575) / 1,048,576 = 3
        // chunks, of 1,048,576, 1,048,576 and 402,848 bytes.
        int count = (block.length + CHUNK_SIZE - 1) / CHUNK_SIZE;
        for (int i = 0; i < count; i++) {
            byte[] chunk = Arrays.copyOfRange(block, i * CHUNK_SIZE, Math.min(block.length, (i + 1) * CHUNK_SIZE));
            // The timeout is in seconds, so minute is multiplied by 60.
            cache().put(KEY_PREFIX + id + ":" + i, chunk, minute * 60);
        }
        cache().put(KEY_PREFIX + id, String.valueOf(count), minute * 60);
    }

    @Override
    protected byte[] read(String id) {
        String count = cache().get(KEY_PREFIX + id);
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        // With no count key the loop does not run, and null is returned below.
        for (int i = 0; count != null && i < Integer.parseInt(count); i++) {
            byte[] chunk = cache().getByteValue(KEY_PREFIX + id + ":" + i);
            if (chunk == null) { // expired before the count
                return null;
            }
            block.write(chunk, 0, chunk.length);
        }
        return count == null ? null : block.toByteArray();
    }

    @Override
    protected void delete(String id) {
        String count = cache().get(KEY_PREFIX + id);
        // The count key is removed first, so the file reads as absent at once even if removing a
        // chunk fails.
        cache().remove(KEY_PREFIX + id);
        for (int i = 0; count != null && i < Integer.parseInt(count); i++) {
            cache().remove(KEY_PREFIX + id + ":" + i);
        }
    }
}
