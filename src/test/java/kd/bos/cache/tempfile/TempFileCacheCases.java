/*
 * Holds the cases every temp file cache kind must pass. A subclass sets its properties in a static
 * block, which runs before any test, and names the type it expects through kind(). cache() asks
 * the common factory each time, so the type it returns reflects the properties set by then. The
 * cases save content and read it back by short url, full url and download id, check removal and
 * expiry, zip part of a folder, and write through an output stream.
 */
package kd.bos.cache.tempfile;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;
import java.util.zip.ZipInputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.cache.TempFileOutput;

import org.junit.jupiter.api.Test;

/** What every kind passes; a subclass picks its kind in a static initializer. */
abstract class TempFileCacheCases {

    /**
     * Full URLs must start with this prefix followed by "/".
     */
    static final String PREFIX = "http://127.0.0.1:8080/ierp";

    static {
        System.setProperty("tempfile.url.prefix", PREFIX);
    }

    final byte[] bytes = "temp file".getBytes();

    abstract String kind();

    static TempFileCache cache() {
        return CacheFactory.getCommonCacheFactory().getTempFileCache();
    }

    /**
     * The id is everything after the first "id=". Download takes it as a parameter, and the disk
     * kind names its file by it.
     */
    static String id(String url) {
        return url.substring(url.indexOf("id=") + 3);
    }

    /**
     * Reads through the cache's own toBytes helper, so every read also exercises that helper.
     */
    static byte[] read(InputStream in) {
        return AbstractTempFileCache.toBytes(in);
    }

    @Test
    void savesReadsDownloadsAndRemoves() {
        TempFileCache cache = cache();
        assertEquals(kind(), cache.type());
        // The returned map holds at least "url" and "fullUrl"; the last argument is the lifetime.
        Map<String, String> urls = cache.save("a.txt", bytes, 1);
        String full = cache.saveAsFullUrl("b.txt", new ByteArrayInputStream(bytes), 1);
        assertTrue(full.startsWith(PREFIX + "/"));
        assertArrayEquals(bytes, read(cache.getInputStream(urls.get("url"))));
        assertArrayEquals(bytes, read(cache.getInputStream(full)));
        String url = urls.get("fullUrl");
        // Every kind must implement TempFileCacheDownloadable, or this cast fails.
        TempFileCacheDownloadable.Content content = ((TempFileCacheDownloadable) cache)
                .download(Collections.singletonMap("id", id(url)));
        assertEquals("a.txt", content.getFilename());
        assertArrayEquals(bytes, read(content.getInputStream()));
        assertTrue(cache.exists(url));
        // Removing by the short url also removes what the full url names, and reading it
        // afterwards gives null instead of throwing.
        cache.remove(urls.get("url"));
        assertFalse(cache.exists(url));
        assertNull(cache.getInputStream(url));
        cache.remove(full);
    }

    @Test
    void expires() {
        // A lifetime of 0 leaves nothing that exists right after the save.
        assertFalse(cache().exists(cache().saveAsUrl("c.txt", bytes, 0)));
    }

    @Test
    void compressesNamedFolderAndSavesOutputOnClose() throws IOException {
        Path dir = Paths.get("target", "zip-" + kind());
        for (String file : new String[] {"a/x.txt", "b/y.txt"}) {
            Files.createDirectories(dir.resolve(file).getParent());
            Files.write(dir.resolve(file), bytes);
        }
        // Only folder "a" is named, so the zip holds a/x.txt alone, with its path relative to dir.
        String url = cache().compress(dir.toString(), new String[] {"a"}, 1);
        ZipInputStream zip = new ZipInputStream(cache().getInputStream(url));
        assertEquals("a/x.txt", zip.getNextEntry().getName());
        assertArrayEquals(bytes, read(zip));
        assertNull(zip.getNextEntry());
        // The output's content can be read by its url once close has run.
        TempFileOutput out = cache().newOutput("o.txt", 1);
        out.write(bytes);
        out.close();
        assertArrayEquals(bytes, read(cache().getInputStream(out.getUrl())));
    }
}
