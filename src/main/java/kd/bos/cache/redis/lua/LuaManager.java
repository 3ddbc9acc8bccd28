/*
 * Writes Redis values and sets their key expiry in one step. For hash writes and list resets it
 * first checks whether the unwrapped client from RedisTracker implements XCacheCommands, and if so
 * calls that client's expiring command directly. Otherwise it builds a Lua script and runs it
 * through eval, so the write and EXPIRE happen in one server-side script. Every script takes the
 * key as KEYS[1] and the timeout as a string argument. Every eval failure is rethrown as a
 * KDException with the redisWrite code, and its message carries the script and the truncated
 * arguments.
 */
package kd.bos.cache.redis.lua;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.cache.redis.TruncateUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisTracker;
import kd.bos.redis.xcache.XCacheCommands;

/**
 * 通过Lua脚本组合写入与过期设置; XCache客户端直接调用其带过期的命令.
 */
public class LuaManager {

	public static void hmset(JedisClient jedis, String type, Map<String, String> keyValues, int timeout) {

		// A null or empty map returns without touching Redis, so no expiry is set either.
		if (null == keyValues || keyValues.isEmpty()) {
			return;
		}
		// The type check is made on the unwrapped client, while eval below still goes through the
		// passed-in jedis.
		JedisClient jedisClient = (JedisClient) RedisTracker.getOriginalObject(jedis);
		if (jedisClient instanceof XCacheCommands) {
			((XCacheCommands) jedisClient).hsetex(type, timeout, keyValues);
			return;
		}

		StringBuilder sb = new StringBuilder();
		sb.append("redis.call('hmset',KEYS[1]");
		// ARGV[1] holds the timeout, so field/value pairs start at index 2; for two entries the
		// script becomes hmset(KEYS[1],ARGV[2],ARGV[3],ARGV[4],ARGV[5]).
		int i = 2;
		List<String> list = new ArrayList<>(8);
		list.add(String.valueOf(timeout));
		for (Map.Entry<String, String> entry : keyValues.entrySet()) {
			list.add(entry.getKey());
			list.add(entry.getValue());
			sb.append(",ARGV[");
			sb.append(i);
			sb.append("],ARGV[");
			sb.append(i + 1);
			sb.append("]");
			i += 2;
		}
		// Expire runs after hmset in the same script, so the whole hash, not single fields, gets
		// the timeout.
		sb.append(") return redis.call('expire', KEYS[1], ARGV[1])");
		String hLua = sb.toString();
		try {
			jedis.eval(hLua, type, list);
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.redisWrite, "LuaManager.hmset error,hLua:" + hLua
					+ ",type:" + type + ",list:" + TruncateUtils.truncateValues(list));
		}
	}

	public static void hset(JedisClient jedis, String type, String key, String value, int timeout) {
		JedisClient jedisClient = (JedisClient) RedisTracker.getOriginalObject(jedis);
		if (jedisClient instanceof XCacheCommands) {
			((XCacheCommands) jedisClient).hsetex(type, timeout, key, value);
			return;
		}

		// Here the timeout is ARGV[3], after the field and value, whereas in hmset it comes first.
		String hLua = "redis.call('hset',KEYS[1],ARGV[1],ARGV[2])\n" + "return redis.call('expire', KEYS[1], ARGV[3])\n";
		try {
			jedis.eval(hLua, type, Arrays.asList(key, value, String.valueOf(timeout)));
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.redisWrite, "LuaManager.hset error,hLua:" + hLua
					+ ",key:" + key + ",value:" + TruncateUtils.truncateValue(value));
		}
	}

	public static Long rpush(JedisClient jedis, String key, String[] values, int timeout) {
		// Null or empty input returns 0 without any call, so an existing list keeps its old
		// expiry.
		if (null == values || values.length == 0) {
			return 0L;
		}

		StringBuilder rsb = new StringBuilder();
		// 值通过ARGV传入: redis.call('rpush',KEYS[1],ARGV[2],ARGV[3]...), ARGV[1]为过期时间
		rsb.append("local num = redis.call('rpush',KEYS[1]");
		List<String> rlist = new ArrayList<>(8);
		rlist.add(String.valueOf(timeout));
		for (int i = 0; i < values.length; i++) {
			rsb.append(",ARGV[");
			rsb.append(i + 2);
			rsb.append("]");
			rlist.add(values[i]);
		}
		// The script returns the list length reported by rpush, not the result of expire.
		rsb.append(") redis.call('expire', KEYS[1], ARGV[1]) return num");
		String rlua = rsb.toString();
		try {
			return (Long) jedis.eval(rlua, key, rlist);
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.redisWrite, "LuaManager.rpush error,rlua:" + rlua
					+ ",key:" + key + ",values:" + TruncateUtils.truncateValues(values));
		}
	}

	/**
	 * 值通过ARGV传入: redis.call('sadd',KEYS[1],ARGV[2],ARGV[3]...), ARGV[1]为过期时间
	 * @param jedis
	 * @param key
	 * @param values
	 * @param timeout
	 * @return
	 */
	public static Long sadd(JedisClient jedis, String key, String[] values, int timeout) {
		// The layout matches rpush, with the timeout at ARGV[1] and members from ARGV[2]; the
		// returned count is how many members SADD actually added, so duplicates count once.
		if (null == values || values.length == 0) {
			return 0L;
		}

		StringBuilder rsb = new StringBuilder();
		rsb.append("local num = redis.call('sadd',KEYS[1]");
		List<String> rlist = new ArrayList<>(8);
		rlist.add(String.valueOf(timeout));
		for (int i = 0; i < values.length; i++) {
			rsb.append(",ARGV[");
			rsb.append(i + 2);
			rsb.append("]");
			rlist.add(values[i]);
		}
		rsb.append(") redis.call('expire', KEYS[1], ARGV[1]) return num");
		String slua = rsb.toString();
		try {
			return (Long) jedis.eval(slua, key, rlist);
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.redisWrite, "LuaManager.rpush error,slua:" + slua
					+ ",key:" + key + ",values:" + TruncateUtils.truncateValues(values));
		}
	}

	public static Long incr(JedisClient jedis, String key, int timeout) {
		// INCR creates a missing key at 1 before expire is applied, so the counter always ends up
		// carrying the timeout.
		String iLua = "local num = redis.call('incr',KEYS[1])\n" + "redis.call('expire', KEYS[1], ARGV[1]) return num\n";
		try {
			return (Long) jedis.eval(iLua, key, Collections.singletonList(String.valueOf(timeout)));
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.redisWrite,
					"LuaManager.incr error,iLua:" + iLua + ",key:" + key);
		}
	}

	public static Long decr(JedisClient jedis, String key, int timeout) {
		// This works the same way as incr, except that a missing key becomes -1.
		String dLua = "local num = redis.call('decr',KEYS[1])\n" + "redis.call('expire', KEYS[1], ARGV[1]) return num\n";
		try {
			return (Long) jedis.eval(dLua, key, Collections.singletonList(String.valueOf(timeout)));
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.redisWrite,
					"LuaManager.decr error,dLua:" + dLua + ",key:" + key);
		}
	}

	public static long resetList(JedisClient jedis, String key, String[] values, int timeout) {
		// A null or empty array clears the list and returns 0; no expiry is set because the key no
		// longer exists.
		if (null == values || values.length == 0) {
			jedis.del(key);
			return 0L;
		}

		JedisClient jedisClient = (JedisClient) RedisTracker.getOriginalObject(jedis);
		if (jedisClient instanceof XCacheCommands) {
			return ((XCacheCommands) jedisClient).lresetex(key, timeout, values);
		}

		List<String> rlist = new ArrayList<>(8);
		for (int i = 0; i < values.length; i++) {
			rlist.add(values[i]);
		}
		// The timeout goes last here and the script reads it as ARGV[#ARGV], so the values occupy
		// ARGV[1..n].
		rlist.add(String.valueOf(timeout));
		// 删除后分批rpush(每批1000个), 最后一个ARGV为过期时间
		StringBuilder rsb = new StringBuilder();
		rsb.append("redis.call('del', KEYS[1])\n");
		rsb.append("local totalArgs = #ARGV-1\n");
		rsb.append("local batchSize = 1000\n");
		rsb.append("local count=0\n");
		// Values are pushed in slices of at most 1000 arguments per rpush call; with 2500 values
		// the slices are 1–1000, 1001–2000 and 2001–2500.
		rsb.append("for i = 1, totalArgs, batchSize do\n");
		rsb.append("count = count+redis.call('rpush', KEYS[1], unpack(ARGV, i, math.min(i + batchSize - 1, totalArgs)))\n");
		rsb.append("end\n");
		rsb.append("redis.call('expire', KEYS[1], ARGV[#ARGV])\n");
		rsb.append("return count");
		String rlua = rsb.toString();
		try {
			jedis.eval(rlua, key, rlist);
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.redisWrite,
					"LuaManager.rpush error,rlua:" + rlua + ",key:" + key + ",values:" + TruncateUtils.truncateValues(values));
		}
		// The result is the number of values passed in, not the count returned by the script.
		return values.length;
	}
}
