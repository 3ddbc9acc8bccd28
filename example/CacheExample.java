/*
 * Walks the shared CacheFactory through each cache kind in turn, writing a value and reading it
 * straight back so every printed line shows one round trip. All four caches come from the one
 * factory that getCommonCacheFactory returns. Any failure propagates out of main and ends the run,
 * such as an unreachable Redis server or a missing temp file.
 */
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.cache.TempFileCache;

/**
 * The library's one short start: a distributed value and list, a local memory value and a temp
 * file, each written and read back. See README for the command that runs it.
 */
public class CacheExample {

    public static void main(String[] args) throws Exception {
        CacheFactory factory = CacheFactory.getCommonCacheFactory();

        DistributeSessionlessCache cache = factory.getDistributeSessionlessCache();
        cache.put("example:greeting", "hello", 60);
        System.out.println("distributed value: " + cache.get("example:greeting"));
        cache.resetList("example:list", new String[]{"a", "b", "c"}, 60);
        System.out.println("distributed list: " + String.join(",", cache.getList("example:list")));

        LocalMemoryCache local = factory.$getOrCreateLocalMemoryCache("example", "demo");
        local.put("answer", 42);
        System.out.println("local value: " + local.get("answer"));

        TempFileCache files = factory.getTempFileCache();
        // The third argument is the lifetime in minutes, as TempFileOutput passes its minute
        // field. The returned URL is the only handle for reading the file back.
        String url = files.saveAsUrl("hello.txt", "temp file content".getBytes(StandardCharsets.UTF_8), 1);
        // try-with-resources closes the stream even if reading fails.
        try (InputStream in = files.getInputStream(url)) {
            System.out.println("temp file " + url + ": " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
