/*
 * Holds the save, lookup and zip logic shared by the temp file cache kinds, on top of the three
 * storage hooks. save builds the block, calls write, then returns the relative and full download
 * URLs. Every lookup runs through get, which calls read, checks the deadline and parses the name.
 * remove, getInputStream and exists take a URL and recover the id from it, while download takes
 * the id straight from the request parameters.
 */
package kd.bos.cache.tempfile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;

import kd.bos.cache.TempFileCache;
import kd.bos.cache.TempFileCacheType;
import kd.bos.cache.TempFileOutput;

/**
 * What the temp file cache kinds share: a kind only writes, reads and deletes one block per id.
 * The block holds the file's deadline (epoch millis), its name, then its bytes; a block whose
 * deadline has come reads as absent and is deleted. The URL is the download path with the id as its
 * last parameter; the full URL puts the setting tempfile.url.prefix before it.
 */
public abstract class AbstractTempFileCache implements TempFileCache, TempFileCacheDownloadable {

    private static final String DOWNLOAD_PATH = "tempfile/download.do?id=";

    private static final String URL_PREFIX = "tempfile.url.prefix";

    private final TempFileCacheType type;

    protected AbstractTempFileCache(TempFileCacheType type) {
        this.type = type;
    }

    /**
     * minute is passed as well as being in the block, so a store can also expire the block on its
     * own.
     */
    protected abstract void write(String id, byte[] block, int minute) throws IOException;

    /**
     * @return the block, or null when there is none
     */
    protected abstract byte[] read(String id) throws IOException;

    protected abstract void delete(String id) throws IOException;

    @Override
    public String type() {
        return type.getName();
    }

    @Override
    public Map<String, String> save(String name, byte[] bytes, int minute) {
        // A random UUID with its dashes removed, 32 hex characters, so the id needs no escaping in
        // the URL.
        String id = UUID.randomUUID().toString().replace("-", "");
        ByteArrayOutputStream block = new ByteArrayOutputStream(bytes.length + 64);
        try (DataOutputStream out = new DataOutputStream(block)) {
            // minute is widened to long before multiplying, so large values do not overflow; 30
            // minutes adds 1,800,000 ms.
            out.writeLong(System.currentTimeMillis() + minute * 60000L);
            // writeUTF stores a 2-byte length before the name, and throws an IOException for a
            // name longer than 65535 encoded bytes.
            out.writeUTF(name);
            out.write(bytes);
            // DataOutputStream keeps no buffer of its own, so block already holds every byte even
            // though out is not yet closed.
            write(id, block.toByteArray(), minute);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Map<String, String> urls = new HashMap<>(2);
        urls.put("url", DOWNLOAD_PATH + id);
        // fullUrl puts the prefix setting and a slash before the same relative path that url
        // holds.
        urls.put("fullUrl", System.getProperty(URL_PREFIX, "") + "/" + DOWNLOAD_PATH + id);
        return urls;
    }

    @Override
    public Map<String, String> save(String name, InputStream inputStream, int minute) {
        return save(name, toBytes(inputStream), minute);
    }

    @Override
    public String saveAsUrl(String name, InputStream inputStream, int minute) {
        return save(name, inputStream, minute).get("url");
    }

    @Override
    public String saveAsUrl(String name, byte[] bytes, int minute) {
        return save(name, bytes, minute).get("url");
    }

    @Override
    public String saveAsFullUrl(String name, InputStream inputStream, int minute) {
        return save(name, inputStream, minute).get("fullUrl");
    }

    @Override
    public String saveAsFullUrl(String name, byte[] bytes, int minute) {
        return save(name, bytes, minute).get("fullUrl");
    }

    @Override
    public InputStream getInputStream(String url) {
        Content content = get(idOf(url), null);
        return content == null ? null : content.getInputStream();
    }

    @Override
    public boolean exists(String url) {
        // Reads and parses the whole block just to test presence; an expired block is deleted here
        // too.
        return get(idOf(url), null) != null;
    }

    @Override
    public void remove(String url) {
        try {
            delete(idOf(url));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public TempFileOutput newOutput(String path, int minute) {
        return new TempFileOutput(this, path, minute);
    }

    @Override
    public String filesZip(String dir, String[] includeDir, int minute) {
        return compress(dir, includeDir, minute);
    }

    /**
     * Zips the files under dir, with paths relative to it; with includeDir given, only those under
     * the named sub-folders of dir.
     */
    @Override
    public String compress(String dir, String[] includeDir, int minute) {
        Path root = Paths.get(dir);
        List<String> included = includeDir == null || includeDir.length == 0 ? null : Arrays.asList(includeDir);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip); Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                Path relative = root.relativize(file);
                // getName(0) is the first element of the relative path, so the filter matches only
                // top-level sub-folder names; a file lying directly in dir is kept only when its
                // own name is listed.
                if (included == null || included.contains(relative.getName(0).toString())) {
                    // Entry names use '/' whatever the platform separator is, as zip readers
                    // expect.
                    out.putNextEntry(new ZipEntry(relative.toString().replace(File.separatorChar, '/')));
                    Files.copy(file, out);
                    out.closeEntry();
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The zip is named after the folder, so dir /tmp/report gives report.zip; the relative URL
        // is returned.
        return saveAsUrl(root.getFileName() + ".zip", zip.toByteArray(), minute);
    }

    @Override
    public Content download(HttpServletRequest request) {
        return get(request.getParameter("id"), null);
    }

    @Override
    public Content download(Map<String, String> params) {
        return get(params.get("id"), null);
    }

    /**
     * @param key the file's id
     * @param appId not used
     * @return the file's bytes and name, or null when it is gone
     */
    @Override
    public Content get(String key, String appId) {
        try {
            byte[] block = read(key);
            if (block == null) {
                return null;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(block));
            // A deadline equal to now already counts as expired.
            if (in.readLong() <= System.currentTimeMillis()) {
                delete(key);
                return null;
            }
            String name = in.readUTF();
            // After the long and the name, what is left in the stream is the file itself, so
            // available() gives its length, and the caller reads the bytes from that same stream.
            return new Content(in.available(), in, name);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String idOf(String url) {
        // Keeps everything after the last "id=", so both the relative and the full URL from save
        // give back the id.
        return url.substring(url.lastIndexOf("id=") + 3);
    }

    /**
     * Reads to end of stream in 8 KB steps; the stream is not closed here.
     */
    protected static byte[] toBytes(InputStream in) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            for (int n; (n = in.read(buffer)) != -1;) {
                bytes.write(buffer, 0, n);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }
}
