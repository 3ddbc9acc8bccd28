/*
 * Declares a deprecated SDK contract for fetching a cached temporary file from an HTTP request, a
 * parameter map, or a key with an app id; each call returns a Content holding the file's stream
 * and name.
 */
package kd.bos.cache.tempfile;

import java.io.InputStream;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.annotation.SdkPublic;

/**
 * 文件下载抽象
 *
 */
@SdkPublic
@SdkDeprecated
public interface TempFileCacheDownloadable {

    /**
     * 文件下载
     *
     * @param request
     */
    Content download(HttpServletRequest request);

    /**
     * 文件下载
     *
     * @param params
     */
    Content download(Map<String, String> params);

    /**
     * 获取文件
     *
     * @param key
     */
    Content get(String key, String appId);

    class Content {
        @Deprecated
        private int length;
        private InputStream inputStream;
        private String filename;

        /**
         * Keeps the given stream reference as is, so whoever calls getInputStream reads from it;
         * length is kept only for the deprecated getter.
         */
        public Content(int length, InputStream in, String filename) {
            this.length = length;
            this.inputStream = in;
            this.filename = filename;

        }

        @Deprecated
        public int getLength() {
            return length;
        }

        public InputStream getInputStream() {
            return inputStream;
        }

        public String getFilename() {
            return filename;
        }

    }

}
