/* Stand-in for the XCache server's own commands: writes that set a value and its expiry in one step. */
package kd.bos.redis.xcache;

import java.util.Map;

public interface XCacheCommands {

    Long hsetex(String key, int seconds, Map<String, String> hash);

    Long hsetex(String key, int seconds, String field, String value);

    long lresetex(String key, int seconds, String[] values);
}
