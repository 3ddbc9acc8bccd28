/*
 * Builds cache configuration keys and reads their values from JVM system properties. These cover
 * Redis servers for session and sessionless data, XCache server addresses with a per-region key
 * that falls back to the global one, the XCache enable flag and white list, the auto-switch flag
 * and the returned-value size limit. Every member is static. Values are read at call time, except
 * the auto-switch flag, which is read once when the class loads.
 */
package kd.bos.cache;

import java.util.ArrayList;
import java.util.List;

import kd.bos.util.StringUtils;

/**
 * 集中处理 Cache 组件或插件相关的配置信息。.
 */
public class CacheConfigKeys {
    
    /**
     * Base XCache server key; a region is appended after a dot.
     */
    public static final String XCACHE_SESSIONLESS = "xcache.client.serversForCache";
    /** XCache客户端白名单配置 **/
	public static final String XCACHE_WHITE_LIST = "xcache.client.whitelist";
    /** 是否启用XCache客户端 **/
	public static final String XCACHE_ClIENT_ENABLE = "xcache.client.enable";

    /** 是否启用版本自动切换机制 **/
    public static boolean isXCacheAutoSwitchEnable = Boolean.getBoolean("xcache.autoSwitch.enable");
	
	/**
	 * A backslash in the white list escapes this character, so it can appear inside an entry.
	 */
	public static final char XCACHE_WHITE_LIST_DELIMITER = ';';
	
    /**
     * 获取可以存储 session 数据的缓存配置键.
     *
     * @return
     */
    public static String getSessionableConfigKey() {
        return "redis.serversForSession";
    }

    /**
     * 获取不可以存储 session 数据的缓存配置键.
     *
     * @param region 区域.
     * @return
     */
    public static String getSessionlessConfigKey(String region) {
        String key = "redis.serversForCache";
        // Only null is treated as "no region": region "a" gives "redis.serversForCache.a", while
        // an empty string still gets a dot appended, unlike the XCache variant below.
        if (region != null) {
            key = key + "." + region;
        }
        return key;
    }
    
    public static String getXCacheSessionlessConfigKey(String region) {
        // Null, empty and whitespace-only regions all map to the global key.
        if (region == null || region.trim().isEmpty()) {
            return XCACHE_SESSIONLESS;
        } else {
            return String.format("%s.%s", XCACHE_SESSIONLESS, region);
        }
    }
    
    public static String getXCacheUrl(String region) {
        String configKey = getXCacheSessionlessConfigKey(region);
        String result = System.getProperty(configKey);
        
        // The region key is tried first; if it is unset or blank, the global key is used, so the
        // result can still be null when neither is set.
        if (result == null || result.trim().isEmpty()) {
            // 使用全局配置，xcache.client.serversForCache
            configKey = getXCacheSessionlessConfigKey(null);
            result = System.getProperty(configKey);
        }
        return result;
    }

    public static boolean isXCacheClientEnabled() {
        return Boolean.getBoolean(XCACHE_ClIENT_ENABLE);
    }
    
    public static boolean hasXCacheConfiguration(String region) {
        // Unlike getXCacheUrl there is no fallback here, so a region with only the global address
        // configured reports false.
        String url = System.getProperty(getXCacheSessionlessConfigKey(region));
        return StringUtils.isNotEmpty(url);
    }
    
	public static String[] getXCacheWhiteList() {
		String whiteList = System.getProperty(XCACHE_WHITE_LIST);
		if (StringUtils.isEmpty(whiteList)) {
			return new String[0];
		}
		// Example: "a;b\;c; ;" splits into "a", "b;c", " " and "", and trimming and filtering
		// leave ["a", "b;c"].
		return splitString(whiteList, XCACHE_WHITE_LIST_DELIMITER).stream()
				.map(String::trim)
				.filter(StringUtils::isNotEmpty)
				.toArray(String[]::new);
    }

	/**
	 * 按分隔符拆分字符串，反斜杠可转义下一个字符
	 */
	static List<String> splitString(String input, char delimiter) {
		List<String> result = new ArrayList<>();
		StringBuilder sb = new StringBuilder();
		boolean escape = false;
		for (int i = 0; i < input.length(); i++) {
			char c = input.charAt(i);
			if (escape) {
				sb.append(c);
				escape = false;
			} else if (c == '\\') {
				// The backslash itself is dropped and the next character is taken literally; a
				// lone trailing backslash is dropped.
				escape = true;
			} else if (c == delimiter) {
				result.add(sb.toString());
				sb.setLength(0);
			} else {
				sb.append(c);
			}
		}
		// The last segment is always added, so input without a delimiter yields one element and a
		// trailing delimiter yields an empty one.
		result.add(sb.toString());
		return result;
	}

	/**
	 * 判断是否启动XCache自动切换机制
	 * @return true - 已启动，不修改原有配置直接启用XCache
	 *         false - 未启用
	 */
	public static boolean isXCacheAutoSwitch() {
        return isXCacheAutoSwitchEnable;
    }

	/**
	 * 缓存返回值大小限制
	 */
	public static final String MAX_RETURN_VALUE_CONFIG_KEY = "cache.limit.maxReturnValue";
	/**
	 * The cast makes the arithmetic long: 500 * 1024 * 1024 = 524,288,000 bytes.
	 */
	public static final long DEFAULT_MAX_RETURN_VALUE = (long)500 * 1024 * 1024;
	public static long getReturnValueLimit() {
		// Long.getLong returns the default when the property is absent or not a parsable long.
		return Long.getLong(MAX_RETURN_VALUE_CONFIG_KEY, DEFAULT_MAX_RETURN_VALUE);
	}
}
