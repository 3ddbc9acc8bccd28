/*
 * Forwards every TempFileCache call unchanged to the one cache given at construction, and adds the
 * download calls of TempFileCacheDownloadable by casting that same cache. The wrapper keeps no
 * state of its own, so results, exceptions and the reported type() all come from the wrapped
 * cache. A wrapped cache that is not TempFileCacheDownloadable still serves every other call, but
 * download and get then fail with ClassCastException.
 */
package kd.bos.cache.tempfile;

import java.io.InputStream;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.cache.TempFileCache;
import kd.bos.cache.TempFileOutput;

/**
 * Hands every call to the temp file cache it wraps; the download calls need one that is
 * TempFileCacheDownloadable.
 */
public class TempFileCacheWrapper implements TempFileCache, TempFileCacheDownloadable {

    /**
     * The only state, never reassigned, so every call for the wrapper's whole lifetime reaches
     * this one cache.
     */
    private final TempFileCache cache;

    /**
     * The argument is stored without a null check, so a null cache fails only at the first call,
     * with NullPointerException.
     */
    public TempFileCacheWrapper(TempFileCache cache) {
        this.cache = cache;
    }

    @Override
    public String saveAsUrl(String name, InputStream inputStream, int minute) {
        return cache.saveAsUrl(name, inputStream, minute);
    }

    @Override
    public String saveAsUrl(String name, byte[] bytes, int minute) {
        return cache.saveAsUrl(name, bytes, minute);
    }

    @Override
    public String saveAsFullUrl(String name, InputStream inputStream, int minute) {
        return cache.saveAsFullUrl(name, inputStream, minute);
    }

    @Override
    public String saveAsFullUrl(String name, byte[] bytes, int minute) {
        return cache.saveAsFullUrl(name, bytes, minute);
    }

    @Override
    public Map<String, String> save(String name, InputStream inputStream, int minute) {
        return cache.save(name, inputStream, minute);
    }

    @Override
    public Map<String, String> save(String name, byte[] bytes, int minute) {
        return cache.save(name, bytes, minute);
    }

    @Override
    public InputStream getInputStream(String url) {
        return cache.getInputStream(url);
    }

    @Override
    public boolean exists(String url) {
        return cache.exists(url);
    }

    @Override
    public void remove(String url) {
        cache.remove(url);
    }

    @Override
    public TempFileOutput newOutput(String path, int minute) {
        return cache.newOutput(path, minute);
    }

    @Override
    public String filesZip(String dir, String[] includeDir, int minute) {
        return cache.filesZip(dir, includeDir, minute);
    }

    @Override
    public String compress(String dir, String[] includeDir, int minute) {
        return cache.compress(dir, includeDir, minute);
    }

    @Override
    public String type() {
        return cache.type();
    }

    @Override
    public boolean supportTempToData(String tempFileUrl) {
        return cache.supportTempToData(tempFileUrl);
    }

    @Override
    public boolean supportMock() {
        return cache.supportMock();
    }

    @Override
    public Content download(HttpServletRequest request) {
        // The cast is made on each call, not in the constructor, which is why a cache without
        // download support can be wrapped at all.
        return ((TempFileCacheDownloadable) cache).download(request);
    }

    @Override
    public Content download(Map<String, String> params) {
        return ((TempFileCacheDownloadable) cache).download(params);
    }

    @Override
    public Content get(String key, String appId) {
        return ((TempFileCacheDownloadable) cache).get(key, appId);
    }
}
