/*
 * Holds the settings used when a local memory cache is obtained or created: a timeout, a maximum
 * item count, a deprecated memory size and an expiry flag. It has only getters and setters, and
 * nothing checks the values.
 */
package kd.bos.cache;

import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
@SdkDeprecated
public class CacheConfigInfo {
    /**
     * 失效时间
     */
    private int timeout;
    /**
     * 最大存储空间
     */
    @Deprecated
    private int maxMemSize;
    /**
     * 最大条目数
     */
    private int maxItemSize;
    /**
     * 是否过期失效，默认值取自系统属性 cache.local.default.timetolive
     */
    private boolean timeToLive = Boolean.getBoolean("cache.local.default.timetolive");

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    @Deprecated
    public int getMaxMemSize() {
        return maxMemSize;
    }

    @Deprecated
    public void setMaxMemSize(int maxMemSize) {
        this.maxMemSize = maxMemSize;
    }

    public int getMaxItemSize() {
        return maxItemSize;
    }

    public void setMaxItemSize(int maxItemSize) {
        this.maxItemSize = maxItemSize;
    }

    /**
     * The default comes from Boolean.getBoolean, which is true only when the property equals
     * "true" ignoring case. It is read when each instance is constructed, so a later change to the
     * property affects only new instances.
     */
    public boolean isTimeToLive() {
        return timeToLive;
    }

    public void setTimeToLive(boolean timeToLive) {
        this.timeToLive = timeToLive;
    }

}
