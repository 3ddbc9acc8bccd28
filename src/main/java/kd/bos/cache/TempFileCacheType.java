/*
 * Maps a temp-file cache setting to one of four kinds. Each kind pairs a lowercase setting name
 * with the fully qualified name of a class, which callers can read through getClazz() after of()
 * has resolved the configured text.
 */
package kd.bos.cache;

import java.util.Locale;

import kd.bos.util.StringUtils;

public enum TempFileCacheType {
    DISK("disk", "kd.bos.cache.tempfile.DiskTempFileCache"),
    REDIS("redis", "kd.bos.cache.tempfile.SplitRedisTempFileCache"),
    FILE_SERVER("fileserver", "kd.bos.cache.tempfile.FileServerTempFileCache"),
    /**
     * 配置项无法选择该类型<br>
     */
    MOCK("mock", "kd.bos.cache.tempfile.MockTempFileCache");

    private final String name;
    private final String clazz;

    TempFileCacheType(String name, String clazz) {
        this.name = name;
        this.clazz = clazz;
    }

    public String getName() {
        return this.name;
    }

    public String getClazz() {
        return this.clazz;
    }

    public static TempFileCacheType of(String name) {
        // An empty setting falls back to "fileserver". Other text is lowercased with the English
        // locale, so "Disk" and "DISK" both match.
        name = StringUtils.isEmpty(name) ? "fileserver" : name.toLowerCase(Locale.ENGLISH);
        switch (name) {
            case "disk":
                return DISK;
            case "redis":
            // "splitredis" is an alias that also yields REDIS. MOCK has no case here, so of()
            // never returns it, and any other text throws.
            case "splitredis":
                return REDIS;
            case "fileserver":
                return FILE_SERVER;
            default:
                throw new IllegalArgumentException("Illegal TempFileCacheType config: " + name + ". Check value of config [tempfile.cachetype].");
        }
    }
}
