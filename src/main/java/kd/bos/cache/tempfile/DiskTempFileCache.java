/*
 * The folder path is recomputed from the system properties on every call, so changing
 * tempfile.disk.dir moves later reads and writes. The sweep in write deletes any file in the
 * folder whose last-modified time is not after now, not only blocks written here, and it runs
 * before the folder is created.
 */
package kd.bos.cache.tempfile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import kd.bos.cache.TempFileCacheType;

/**
 * 磁盘临时文件缓存: one file per id in the folder named by the setting tempfile.disk.dir (default
 * kd-tempfile under java.io.tmpdir), made at the first save. A file's last-modified time is set to
 * its deadline, and each save deletes the files whose deadline has passed.
 */
public class DiskTempFileCache extends AbstractTempFileCache {

    public DiskTempFileCache() {
        super(TempFileCacheType.DISK);
    }

    private static File dir() {
        return new File(System.getProperty("tempfile.disk.dir", new File(System.getProperty("java.io.tmpdir"), "kd-tempfile").getPath()));
    }

    @Override
    protected void write(String id, byte[] block, int minute) throws IOException {
        long now = System.currentTimeMillis();
        File dir = dir();
        // listFiles gives null while the folder does not exist yet, hence the empty array.
        File[] files = dir.listFiles();
        for (File old : files == null ? new File[0] : files) {
            if (old.lastModified() <= now) {
                Files.deleteIfExists(old.toPath());
            }
        }
        Files.createDirectories(dir.toPath());
        File file = new File(dir, id);
        Files.write(file.toPath(), block);
        // Set after the write, since writing the file would otherwise overwrite the modification
        // time.
        file.setLastModified(now + minute * 60000L);
    }

    @Override
    protected byte[] read(String id) throws IOException {
        File file = new File(dir(), id);
        return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }

    @Override
    protected void delete(String id) throws IOException {
        Files.deleteIfExists(new File(dir(), id).toPath());
    }
}
