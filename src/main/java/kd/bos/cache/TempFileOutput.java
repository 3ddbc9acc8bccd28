/*
 * Collects written bytes in the inherited ByteArrayOutputStream buffer and turns them into one
 * saved temp file. The url field doubles as the saved flag.
 */
package kd.bos.cache;

import java.io.ByteArrayOutputStream;

/**
 * 临时文件输出流: what is written is saved to the temp file cache, named path, for minute minutes
 * when the stream is first closed; getUrl() then gives its URL.
 */
public class TempFileOutput extends ByteArrayOutputStream {

    private final TempFileCache cache;
    private final String path;
    private final int minute;
    private String url;

    public TempFileOutput(TempFileCache cache, String path, int minute) {
        this.cache = cache;
        this.path = path;
        this.minute = minute;
    }

    @Override
    public void close() {
        // A second close saves nothing again, and bytes written after the first close are never
        // saved.
        if (url == null) {
            url = cache.saveAsUrl(path, toByteArray(), minute);
        }
    }

    public String getUrl() {
        return url;
    }
}
