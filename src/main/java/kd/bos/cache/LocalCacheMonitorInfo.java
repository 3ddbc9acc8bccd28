/*
 * Statistics for one region and type. The two names are fixed at construction. The count and the
 * key and value sizes start at zero and are filled in through their setters, as setStatics does
 * when LocalCacheMonitor gathers them.
 */
package kd.bos.cache;

/**
 * 一个区域一种类型的本地缓存统计信息
 */
public class LocalCacheMonitorInfo {
    private String region;
    private String type;
    private int counts;
    private long keysize;
    private long valuesize;

    public LocalCacheMonitorInfo(String region, String type) {
        this.region = region;
        this.type = type;
    }

    public String getRegion() {
        return region;
    }

    public String getType() {
        return type;
    }

    public int getCounts() {
        return counts;
    }

    public void setCounts(int counts) {
        this.counts = counts;
    }

    public long getKeysize() {
        return keysize;
    }

    public void setKeysize(long keysize) {
        this.keysize = keysize;
    }

    public long getValuesize() {
        return valuesize;
    }

    public void setValuesize(long valuesize) {
        this.valuesize = valuesize;
    }
}
