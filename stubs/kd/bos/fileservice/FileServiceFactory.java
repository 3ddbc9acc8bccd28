/*
 * Stand-in for the platform's file service factory. Whether attachments use the default storage
 * class is the setting fileservice.attachment.default (default true).
 */
package kd.bos.fileservice;

public class FileServiceFactory {

    public static boolean isDefaultAttachmentFileStorageClass() {
        return Boolean.parseBoolean(System.getProperty("fileservice.attachment.default", "true"));
    }
}
