/*
 * Stand-in for the platform's file service extension registry. Whether an attachment file service
 * extension is installed is the setting fileservice.attachment.ext (default false).
 */
package kd.bos.fileservice.extension;

public class FileServiceExtFactory {

    public static boolean hasAttachFileServiceExt() {
        return Boolean.getBoolean("fileservice.attachment.ext");
    }
}
