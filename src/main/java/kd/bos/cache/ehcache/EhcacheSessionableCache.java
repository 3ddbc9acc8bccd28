package kd.bos.cache.ehcache;

import kd.bos.cache.LocalSessionableCache;

/**
 * Placeholder until issue 7.
 */
public class EhcacheSessionableCache implements LocalSessionableCache {

    @Override
    public void put(String sessionId, String key, Object value) {
        throw new UnsupportedOperationException("issue 7");
    }

    @Override
    public Object get(String sessionId, String key) {
        throw new UnsupportedOperationException("issue 7");
    }

    @Override
    public void remove(String sessionId) {
        throw new UnsupportedOperationException("issue 7");
    }
}
