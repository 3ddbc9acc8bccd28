package kd.bos.cache.fifo;

import kd.bos.cache.FIFOCache;

/**
 * Placeholder until issue 7.
 */
public class RedisFIFOCache implements FIFOCache {

    @Override
    public void offer(String key, String value) {
        throw new UnsupportedOperationException("issue 7");
    }

    @Override
    public String poll(String key) {
        throw new UnsupportedOperationException("issue 7");
    }
}
