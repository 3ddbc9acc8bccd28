/*
 * Tracks whether the xcache client is on and which regions have xcache settings, so
 * isXCacheEnabled answers from in-memory flags instead of reading configuration each time. Global
 * settings are read once when the class loads, and a region's setting is read when register is
 * called. When auto-switch is configured, listeners read them again whenever the watched keys
 * change. Writes to the flags go through one lock, while reads go through volatile fields and a
 * concurrent map without locking.
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * xcache配置的控制
 */
public class XCacheConfigManager {

    private static final Logger log = LoggerFactory.getLogger(XCacheConfigManager.class);
    /**
     * xcache配置的白名单控制
     */
    private static volatile WildCardMatcher matcher;
    /**
     * xcache客户端是否开启了
     */
    private static volatile boolean isXClientEnabled;
    /**
     * 是否配置了默认的的xcache区域
     */
    private static volatile boolean hasXCacheDefaultRegionConfig;
    /**
     * region的xcache是否配置了缓存
     */
    private static Map<String, Boolean> hasXCacheRegionConfigMap = new ConcurrentHashMap<>();
    /**
     * 监听配置变化
     * region -> listener
     */
    private static Map<String, RegionConfigChangeListener> regionConfigChangeListenerMap = new ConcurrentHashMap<>();

    private static final Lock configUpdateLock = new ReentrantLock();

    static {
        // 初始化默认配置的内容
        updatePublicConfig();

        //如果配置为自动切换
        if (CacheConfigKeys.isXCacheAutoSwitch()) {
            //注册监听事件
            registerPublicConfigListener();
        }
    }

    /**
     * 注册区域
     * @param region
     */
    public static void register(String region) {
        // A null region is ignored here; lookups with null use only the default-region flag.
        if (region == null) {
            return;
        }

        //更新区域配置
        updateRegionConfig(region);

        //如果配置为自动切换
        if (CacheConfigKeys.isXCacheAutoSwitch()) {
            //注册监听事件，当配置变更时，更新配置缓存
            registerRegionConfigListener(region);
        }
    }

    /**
     * 获得白名单匹配器
     */
    public static WildCardMatcher getMatcher() {
        return matcher;
    }

    /**
     * 返回region是否开启了xcache缓存
     */
    public static boolean isXCacheEnabled(String region) {
        // Both must hold. For example, client enabled plus region "a" registered with its own
        // config gives true, but with the client switch off no region is enabled.
        return isXClientEnabled && hasRegionConfig(region);
    }

    /**
     * region是否有xcache的配置
     *
     * @param region 区域名称
     */
    private static boolean hasRegionConfig(String region) {
        if (region == null) {
            return hasXCacheDefaultRegionConfig;
        }

        // A default xcache address applies to every region, so the per-region entry matters only
        // when no default exists. A region that was never registered has no map entry and counts
        // as not configured.
        return hasXCacheDefaultRegionConfig || Boolean.TRUE.equals(hasXCacheRegionConfigMap.get(region));
    }

    /**
     * 注册公共的配置的监听器
     */
    private static void registerPublicConfigListener() {
        // 监听xcache相关的配置
        ConfigurationChangeListener listener = (key, newValue) -> {
            // 打印日志
            if (log.isDebugEnabled()) {
                log.debug(String.format("XCache config: [%s] value changed to [%s]", key, newValue));
            }
            // 刷新配置
            updatePublicConfig();
        };
        // 监听客户端开关、全局白名单变化
        ConfigurationUtil.observeChange("xcache.client.enable", listener);
        // Each of these three keys triggers the same full reread of the global settings, whichever
        // one changed.
        ConfigurationUtil.observeChange("xcache.client.whitelist", listener);
        // 监听默认的服务地址变化
        ConfigurationUtil.observeChange("xcache.client.serversForCache", listener);
    }

    /**
     * 注册Region配置的监听器
     * @param region
     */
    private static void registerRegionConfigListener(String region) {
        //注册
        regionConfigChangeListenerMap.computeIfAbsent(region, r -> {
            // 每个region注册一个监听器
            RegionConfigChangeListener listener = new RegionConfigChangeListener(r);
            // computeIfAbsent adds at most one listener per region, even when register is called
            // many times for the same region.
            ConfigurationUtil.observeChange(CacheConfigKeys.getXCacheSessionlessConfigKey(region), listener);
            return listener;
        });
    }

    /**
     * Region配置监听器
     */
    private static class RegionConfigChangeListener implements ConfigurationChangeListener {

        private final String region;

        public RegionConfigChangeListener(String region) {
            this.region = region;
        }

        @Override
        public void onChange(Object key, Object newValue) {
            // 打印日志
            if (log.isDebugEnabled()) {
                log.debug(String.format("XCache config: [%s] value changed to [%s]", key, newValue));
            }
            // 刷新配置
            updateRegionConfig(region);
        }
    }

    /**
     * 更新region区域相关的配置
     */
    private static void updateRegionConfig(String region) {
        // One lock serializes region and global refreshes, so a listener callback and a register
        // call cannot interleave their writes.
        configUpdateLock.lock();
        try {
            // An explicit false is stored as well, so a refresh can switch a region off again.
            hasXCacheRegionConfigMap.put(region, CacheConfigKeys.hasXCacheConfiguration(region));
        } finally {
            configUpdateLock.unlock();
        }
    }

    /**
     * 更新全局相关的配置
     */
    private static void updatePublicConfig() {

        configUpdateLock.lock();
        try {
            // The whitelist matcher, the client switch and the default-address flag are rebuilt
            // together. The default region counts as configured when the xcache URL looked up for
            // a null region is not empty.
            matcher = WildCardMatcher.create(CacheConfigKeys.getXCacheWhiteList());
            isXClientEnabled = CacheConfigKeys.isXCacheClientEnabled();

            // 判断是否有配置默认的xcache
            hasXCacheDefaultRegionConfig = StringUtils.isNotEmpty(CacheConfigKeys.getXCacheUrl(null));
        } finally {
            configUpdateLock.unlock();
        }

    }

}
