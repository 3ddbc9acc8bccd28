/*
 * Each store location carries a fixed integer code, distinct from its ordinal, which getCode
 * returns.
 */
package kd.bos.cache;

/**
 * 本地缓存存放内存的位置
 */
public enum EhcacheStoreType {
    Heap(1),
    OffHeap(4);

    private final int code;

    EhcacheStoreType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
