/*
 * Runs the shared cases against the file server kind. Order(1) makes the type check run first,
 * while fileservice.attachment.default is still false. Once that test has run the property stays
 * true, so later cases see the file server.
 */
package kd.bos.cache.tempfile;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FileServerTempFileCacheTest extends TempFileCacheCases {

    static {
        System.setProperty("fileservice.dir", "target/fileservice");
        System.setProperty("fileservice.attachment.default", "false");
    }

    @Override
    String kind() {
        return "fileserver";
    }

    @Test
    @Order(1)
    void nonDefaultAttachmentStorageGivesRedisUntilDefault() {
        // The type is read again on each call, so it follows the setting: redis while attachments
        // use non-default storage, fileserver after the change.
        assertEquals("redis", cache().type());
        System.setProperty("fileservice.attachment.default", "true");
        assertEquals("fileserver", cache().type());
    }
}
