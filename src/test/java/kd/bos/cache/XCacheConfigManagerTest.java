/*
 * Checks that XCacheConfigManager enables XCache for a registered region only when the client
 * switch is on and a server is configured for that region or globally, and that changes made at
 * runtime through ConfigurationUtil take effect.
 */
package kd.bos.cache;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.util.ConfigurationUtil;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class XCacheConfigManagerTest {

    /**
     * Index 0 is the auto-switch flag, 1 the client switch, 2 the global server and 3 the server
     * for r1.
     */
    private static final String[] KEYS = {"xcache.autoSwitch.enable", CacheConfigKeys.XCACHE_ClIENT_ENABLE,
        CacheConfigKeys.XCACHE_SESSIONLESS, CacheConfigKeys.XCACHE_SESSIONLESS + ".r1"};

    @BeforeAll
    static void configure() {
        // read when the classes load, so set before the first use
        System.setProperty(KEYS[0], "true");
        System.setProperty(KEYS[1], "true");
        System.setProperty(KEYS[3], "127.0.0.1:6379");
    }

    @AfterAll
    static void clear() {
        for (String key : KEYS) {
            System.clearProperty(key);
        }
    }

    @Test
    void enabledOnlyWithClientSwitchAndServerConfig() {
        XCacheConfigManager.register("r1");
        XCacheConfigManager.register("r2");
        assertTrue(XCacheConfigManager.isXCacheEnabled("r1"));
        assertFalse(XCacheConfigManager.isXCacheEnabled("r2"));
        // Unregistered regions and null stay off while only r1 has a server.
        assertFalse(XCacheConfigManager.isXCacheEnabled("unregistered"));
        assertFalse(XCacheConfigManager.isXCacheEnabled(null));
        // a global server serves every region
        ConfigurationUtil.set(KEYS[2], "127.0.0.1:6379");
        assertTrue(XCacheConfigManager.isXCacheEnabled("r2"));
        assertTrue(XCacheConfigManager.isXCacheEnabled(null));
        // Switching the client off disables every region, even one with a server.
        ConfigurationUtil.set(KEYS[1], "false");
        assertFalse(XCacheConfigManager.isXCacheEnabled("r1"));
        assertFalse(XCacheConfigManager.isXCacheEnabled(null));
    }
}
