/*
 * Runs the shared temp file cases against the disk kind, with its files under
 * target/tempfile-disk.
 */
package kd.bos.cache.tempfile;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;

import org.junit.jupiter.api.Test;

class DiskTempFileCacheTest extends TempFileCacheCases {

    static {
        System.setProperty("tempfile.cachetype", "disk");
        System.setProperty("tempfile.disk.dir", "target/tempfile-disk");
    }

    @Override
    String kind() {
        return "disk";
    }

    @Test
    @Override
    void expires() { // a save deletes the files whose time is up
        // Lifetime 0 expires c.txt at once, but its file, named by the url's id, goes only when
        // the save of d.txt runs.
        String url = cache().saveAsUrl("c.txt", bytes, 0);
        cache().saveAsUrl("d.txt", bytes, 1);
        assertFalse(new File("target/tempfile-disk", id(url)).exists());
    }
}
