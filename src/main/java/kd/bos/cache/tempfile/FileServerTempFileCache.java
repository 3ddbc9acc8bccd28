/*
 * Stores each block as a file under tempfile/ in the attachment file service, which the
 * constructor looks up once.
 */
package kd.bos.cache.tempfile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import kd.bos.cache.TempFileCacheType;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;

/**
 * 文件服务器临时文件缓存: one file per id under tempfile/ of the attachment file service. Building it
 * throws IllegalStateException when the file service is not configured, so the factory falls back
 * to redis.
 */
public class FileServerTempFileCache extends AbstractTempFileCache {

    private static final String DIR = "tempfile/";

    private final FileService fileService;

    public FileServerTempFileCache() {
        super(TempFileCacheType.FILE_SERVER);
        fileService = FileServiceFactory.getAttachmentFileService();
    }

    @Override
    protected void write(String id, byte[] block, int minute) throws IOException {
        // minute is not passed on: expiry depends on the deadline inside the block, which get
        // checks on read.
        fileService.upload(DIR + id, new ByteArrayInputStream(block));
    }

    @Override
    protected byte[] read(String id) throws IOException {
        try (InputStream in = fileService.getInputStream(DIR + id)) {
            // A null stream means there is no such file and reads as absent; otherwise toBytes
            // reads it all and the try closes it.
            return in == null ? null : toBytes(in);
        }
    }

    @Override
    protected void delete(String id) throws IOException {
        fileService.delete(DIR + id);
    }
}
