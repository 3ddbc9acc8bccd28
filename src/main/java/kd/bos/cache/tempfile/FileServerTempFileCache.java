package kd.bos.cache.tempfile;

import java.io.InputStream;
import java.util.Map;

import kd.bos.cache.TempFileCache;
import kd.bos.cache.TempFileOutput;

/**
 * Placeholder until issue 8.
 */
public class FileServerTempFileCache implements TempFileCache {

    public FileServerTempFileCache() {
        throw new IllegalStateException("file service not configured: issue 8");
    }

    @Override
    public String saveAsUrl(String name, InputStream inputStream, int minute) {
        throw new UnsupportedOperationException("issue 8");
    }

    @Override
    public String saveAsUrl(String name, byte[] bytes, int minute) {
        throw new UnsupportedOperationException("issue 8");
    }

    @Override
    public String saveAsFullUrl(String name, InputStream inputStream, int minute) {
        throw new UnsupportedOperationException("issue 8");
    }

    @Override
    public String saveAsFullUrl(String name, byte[] bytes, int minute) {
        throw new UnsupportedOperationException("issue 8");
    }

    @Override
    public Map<String, String> save(String name, InputStream inputStream, int minute) {
        throw new UnsupportedOperationException("issue 8");
    }

    @Override
    public Map<String, String> save(String name, byte[] bytes, int minute) {
        throw new UnsupportedOperationException("issue 8");
    }

    @Override
    public InputStream getInputStream(String url) {
        throw new UnsupportedOperationException("issue 8");
    }

    @Override
    public boolean exists(String url) {
        throw new UnsupportedOperationException("issue 8");
    }

    @Override
    public void remove(String url) {
        throw new UnsupportedOperationException("issue 8");
    }

    @Override
    public TempFileOutput newOutput(String path, int minute) {
        throw new UnsupportedOperationException("issue 8");
    }

    @Override
    public String filesZip(String dir, String[] includeDir, int minute) {
        throw new UnsupportedOperationException("issue 8");
    }

    @Override
    public String compress(String dir, String[] includeDir, int minute) {
        throw new UnsupportedOperationException("issue 8");
    }
}
