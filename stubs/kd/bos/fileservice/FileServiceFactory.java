/*
 * Stand-in for the platform's file service factory. Whether attachments use the default storage
 * class is the setting fileservice.attachment.default (default true). The attachment file service
 * keeps its files in the folder named by the setting fileservice.dir; unset, it is not configured.
 */
package kd.bos.fileservice;

import java.nio.file.Paths;

public class FileServiceFactory {

    public static boolean isDefaultAttachmentFileStorageClass() {
        return Boolean.parseBoolean(System.getProperty("fileservice.attachment.default", "true"));
    }

    public static FileService getAttachmentFileService() {
        String dir = System.getProperty("fileservice.dir");
        if (dir == null) {
            throw new IllegalStateException("file service not configured: fileservice.dir is not set");
        }
        return new FileService(Paths.get(dir));
    }
}
