/*
 * Registers, once per Redis URL, up to two periodic tasks through BackendTaskManage.registerByMap,
 * which is found by reflection. One task walks the whole keyspace with SCAN and gives list, set,
 * zset and hash keys without a TTL a default expiry. The other task runs every four hours and logs
 * the change in master command calls and usec since its previous run, together with memory info.
 * register is synchronized on the class, as are the accessors of the per-URL baseline map, and the
 * volatile isStop flag lets stop() end a running scan between batches.
 */
package kd.bos.cache.redis.backendcheck;

import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.LockSupport;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.redis.RedisFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;
import redis.clients.jedis.ShardedJedis;

public class RedisBackendCheckService {

	private static Log log = LogFactory.getLog(RedisBackendCheckService.class);
	public static final String DEFAULT_DATE = "yyyy-MM-dd HH:mm:ss";
	public static final String DATE_YYYY_MM_DD = "yyyy-MM-dd";
	/**
	 * Holds the URLs already registered, so a second register call for the same URL does nothing.
	 */
	private static Set<String> redisUrls = new HashSet<>(2);
	/**
	 * Nothing shown resets this flag, so after stop() every later scan run also exits before its
	 * first batch.
	 */
	private static volatile boolean isStop = false;
	private static String ENABLE_KEY = "redis.backendcheck.enable";//是否启用默认启用
	private static String STATUS_ENABLE_KEY = "redis.backendcheck.status.enable";//是否启用，默认启用
	private static String TTL_ENABLE_KEY = "redis.backendcheck.ttl.enable";//是否启用，默认不启用
	private static String STARTAT_KEY = "redis.backendcheck.startat";//任务启动的时间，默认凌晨1点
	private static String RUNNINGAPPID_KEY = "redis.backendcheck.run.appid";//启动任务的appid
	private static String PERIOD_KEY = "redis.backendcheck.period.second";//重复执行的周期（秒），默认86400一天
	private static String SCANSIZE_KEY = "redis.backendcheck.scansize";//在集群中scan操作的扫描批次大小默认为10000
	/**
	 * Stays null when the class cannot be loaded; the invoke inside register then throws, and the
	 * error is caught and only logged.
	 */
	private static Method registerByMapMethod;
	private static Class<?> backendTaskManageClass;
	private static Map<String, JedisStatsParse.CommandStats> lastCommandStats = new HashMap<>(2);

	static {
		try {
			// The first declared method named registerByMap is taken without checking its
			// parameters, and it is later invoked with the Class object as target, as a static
			// call.
			backendTaskManageClass = Class.forName("kd.bos.framework.task.BackendTaskManage");
			Method[] methods = backendTaskManageClass.getDeclaredMethods();
			for (Method m : methods) {
				if (m.getName().equals("registerByMap")) {
					registerByMapMethod = m;
					break;
				}
			}
		} catch (Exception e) {
			log.error("get method registerByMap error", e);
		}
	}

	public static synchronized void register(String redisUrl, long defaultTimeOut) {
		// An absent property counts as "true"; any other value disables both tasks.
		if (!"true".equals(System.getProperty(ENABLE_KEY, "true"))) {
			return;
		}
		if (redisUrls.add(redisUrl)) {
			Map<String, Object> taskProperties = new HashMap<>(4);
			long periodSecond = Integer.getInteger(PERIOD_KEY, 86400);

			// With the start time at 01:00:00 and the clock at 14:30, the difference is -13.5 h;
			// the next line adds a day, giving 10.5 h, so the first run falls on the next 01:00.
			long initDelay = getTimeMillis(System.getProperty(STARTAT_KEY, "01:00:00")) - System.currentTimeMillis();
			initDelay = (initDelay > 0) ? initDelay : (86400 * 1000l + initDelay);
			String runappidStr = System.getProperty(RUNNINGAPPID_KEY, "bos");
			// Splits on comma or semicolon, so "a,b;a" yields the set {a, b}.
			String[] runappIds = runappidStr.split(",|;");
			Set<String> appIds = new HashSet<>(2);
			for (String runAppid : runappIds) {
				appIds.add(runAppid);
			}
			String redisUrlForShow = redisUrl;
			// Drops everything from the first "/" onward, so the task ids and the logs show only
			// the host part.
			int index = redisUrlForShow.indexOf("/");
			if (index > 0) {
				redisUrlForShow = redisUrlForShow.substring(0, index);
			}
			taskProperties.put("runAppids", appIds);
			taskProperties.put("taskId", RedisBackendCheckService.class.getSimpleName() + redisUrlForShow);
			taskProperties.put("delaySecond", initDelay / 1000l);
			taskProperties.put("periodSecond", periodSecond);

			taskProperties.put("isSingleTask", true);

			Runnable rtask = (() -> {
				Object clientObj = RedisFactory.$getJedisClientOriginal(redisUrl);
				String scan_start = ScanParams.SCAN_POINTER_START;
				ScanParams scanParams = new ScanParams().count(Integer.getInteger(SCANSIZE_KEY, 10000));
				if (clientObj instanceof Jedis || clientObj instanceof JedisCluster) {
					try {
						ScanClient scanclient = (clientObj instanceof Jedis)
								? new JedisScanClient((Jedis) clientObj)
								: new ClusterJedisScanClient((JedisCluster) clientObj);
						try {
							log.info("begin this backendcheck task");
							int totalkeys = 0;
							// Each pass fetches one SCAN batch and moves the cursor forward until
							// the server returns the start cursor again or stop() is called.
							while (!isStop) {
								ScanResult<String> scanResult = scanclient.scan(scan_start, scanParams);
								List<String> keysLs = scanResult.getResult();
								totalkeys += keysLs.size();
								log.info("doing this backendcheck task:" + totalkeys);
								scan_start = scanResult.getCursor();
								try {
									// Waits 10 seconds before handling each batch. A failure in
									// scanKeys is only logged, and scanning continues with the
									// next cursor.
									LockSupport.parkNanos(10000000000l);
									scanKeys(scanclient, keysLs, defaultTimeOut);
								} catch (Exception scanError) {
									log.info(scanError.getMessage(), scanError);
								}
								// SCAN_POINTER_START is "0"; a returned cursor of "0" means the
								// full iteration is finished.
								if (ScanParams.SCAN_POINTER_START.endsWith(scan_start)) {
									break;
								}
							}
							log.info("finish this backendcheck task");
						} finally {
							if (scanclient != null) {
								scanclient.close();
							}
						}
					} catch (Throwable failure) {
						log.error("doing this backendcheck error", failure);
					}

				} else {
					// Sharded clients are not scanned, but the client obtained for this run is
					// still closed.
					if (clientObj instanceof ShardedJedis) {
						log.info(" this backendcheck task not support in ShardedJedis");
						ShardedJedis jedis = (ShardedJedis) clientObj;
						jedis.close();
					}

				}
			});

			// Copies runAppids and isSingleTask from the scan task, then sets its own id, delay
			// and a period of 14400 s.
			Map<String, Object> infotaskProperties = new HashMap<>(taskProperties);
			infotaskProperties.put("taskId", "RedisGetInfo" + redisUrlForShow);
			// With a 10.5 h delay (37800 s), 37800 % 3600 gives 1800, so the first stats run comes
			// 30 minutes after startup.
			infotaskProperties.put("delaySecond", ((initDelay / 1000l) % 3600l));
			infotaskProperties.put("periodSecond", 3600l * 4);
			Runnable infotask = (() -> {
				final Object clientObjtemp = RedisFactory.$getJedisClientOriginal(redisUrl);
				int indexUrl = redisUrl.indexOf("/");
				String hostinfo = indexUrl > 0 ? redisUrl.substring(0, indexUrl) : redisUrl;
				JedisStatsParse.CommandStats commandStats = null;
				String memoryInfo = "";
				if (clientObjtemp instanceof Jedis) {
					Jedis jedis = (Jedis) clientObjtemp;
					try {
						getLastCommandStats(redisUrl);
						String info = jedis.info("commandstats");
						commandStats = JedisStatsParse.parseStats(info);
						memoryInfo = jedis.info("memory");
					} finally {
						if (jedis != null) {
							jedis.close();
						}
					}

				} else if (clientObjtemp instanceof JedisCluster) {
					JedisCluster jedisCluster = (JedisCluster) clientObjtemp;
					// Visits the pool of every cluster node; replicas are skipped, so each shard
					// is counted once. Master totals are added together and their memory sections
					// are appended one after another.
					Map<String, JedisPool> jedisPools = jedisCluster.getClusterNodes();
					for (JedisPool jedisPool : jedisPools.values()) {
						Jedis jedis = jedisPool.getResource();
						try {

							// 只统计主节点
							if (!JedisStatsParse.isSlave(jedis)) {

								String info = jedis.info("commandstats");
								memoryInfo += jedis.info("memory");
								JedisStatsParse.CommandStats tempStats = JedisStatsParse.parseStats(info);
								if (commandStats == null) {
									commandStats = tempStats;
								} else {
									commandStats.calls += tempStats.calls;
									commandStats.usec += tempStats.usec;
								}
							}
						} finally {
							// 必须关闭连接
							if (jedis != null) {
								jedis.close();
							}
						}
					}
				} else if (clientObjtemp instanceof ShardedJedis) {
					((ShardedJedis) clientObjtemp).close();
				}
				// The first run only records a baseline; later runs log calls and usec since the
				// previous run of the same URL.
				JedisStatsParse.CommandStats lastStats = getLastCommandStats(redisUrl);
				if (lastStats != null) {
					JedisStatsParse.CommandStats diff = new JedisStatsParse.CommandStats();
					// Counters that the server resets, for example by a restart, make this
					// difference negative.
					diff.calls = commandStats.calls - lastStats.calls;
					diff.usec = commandStats.usec - lastStats.usec;
					log.info("redisstatsinfo[" + hostinfo + "] :\r\n" + diff + "\r\n " + memoryInfo);
				}
				// The current totals become the baseline for the next run of this URL.
				setLastCommandStats(redisUrl, commandStats);
			});
			try {
				// The scan task is registered only when the TTL property is exactly "true", which
				// is off by default; the stats task is registered unless its property is set to
				// something other than "true".
				if ("true".equals(System.getProperty(TTL_ENABLE_KEY, "false"))) {
					registerByMapMethod.invoke(backendTaskManageClass, taskProperties, rtask);
				}
				if ("true".equals(System.getProperty(STATUS_ENABLE_KEY, "true"))) {
					registerByMapMethod.invoke(backendTaskManageClass, infotaskProperties, infotask);
				}
			} catch (Exception e) {
				log.error("invoke registerByMap error", e);
			}

		}
	}

	private static synchronized void setLastCommandStats(String redisUrl, JedisStatsParse.CommandStats stats) {
		lastCommandStats.put(redisUrl, stats);
	}

	private static synchronized JedisStatsParse.CommandStats getLastCommandStats(String redisUrl) {
		return lastCommandStats.get(redisUrl);
	}

	/**
	 * Gives list, set, zset and hash keys that have no expiry (ttl -1) an expiry of defaultTimeOut
	 * seconds; other types and keys with a TTL are left unchanged.
	 */
	private static void scanKeys(ScanClient scanclient, List<String> keysLs, long defaultTimeOut) {
		boolean isSupportEval = scanclient.isSupportEval();
		if (isSupportEval) {
			int batchSize = scanclient.batchSize();
			// The timeout is the single script argument, ARGV[1], and every fragment of the script
			// reads it.
			List<String> args = new ArrayList<>(2);
			List<String> keys = new ArrayList<>(2);
			args.add(String.valueOf(defaultTimeOut));
			// 按批拼装lua脚本，为未设置过期时间的集合类key设置默认过期时间
			StringBuilder sb = new StringBuilder();
			// Each key adds one Lua fragment that refers to KEYS[j], where j is its 1-based
			// position in the current batch. When j reaches batchSize, the script is sent and the
			// buffers are cleared. With batchSize 100 and 250 keys, scripts of 100 and 100 keys
			// are sent here and the remaining 50 after the loop.
			for (int i = 0; i < keysLs.size(); i++) {
				keys.add(keysLs.get(i));
				int j = keys.size();
				sb.append("local keytype = redis.call('type',KEYS[").append(j).append("]).ok;");
				sb.append(" if keytype=='list' or  keytype=='set' or keytype=='zset' or keytype=='hash' ");
				sb.append("then " + " local keyttl = tonumber(redis.call('ttl',KEYS[").append(j).append("])); ");
				sb.append(" if keyttl==-1 then redis.call('expire',KEYS[").append(j)
						.append("],tonumber(ARGV[1])) ");
				sb.append("end ");// end2:判断是否未设置过期时间
				sb.append(" end ;");// end1:key 的类型LIST,SET,ZSET,HASH
				if (j >= batchSize) {
					scanclient.eval(sb.toString(), keys, args);
					sb.setLength(0);
					keys.clear();
					// Pauses 10 µs per key of the batch just sent, for example 1 ms for 100 keys.
					LockSupport.parkNanos(10000l * batchSize);
				}
			}
			if (keys.size() > 0) {
				scanclient.eval(sb.toString(), keys, args);
			}
		} else {
			// Without script support, the collection-type keys are gathered first, with the Set
			// removing duplicates, and their TTL is then checked one command at a time.
			Set<String> keys = new HashSet<>(2);
			for (String key : keysLs) {
				String type = scanclient.type(key);
				if ("list".equals(type) || "set".equals(type) || "zset".equals(type) || "hash".equals(type)) {
					keys.add(key);
				}
			}
			for (String key : keys) {
				Long ttl = scanclient.ttl(key);
				// A TTL of -1 means the key exists but has no expiry; -2 means the key no longer
				// exists, so it is left alone.
				if (ttl == -1) {
					scanclient.expire(key, defaultTimeOut);
				}
			}
		}
	}

	/**
	 * A running scan notices this flag only before its next batch, so it may first finish a
	 * 10-second wait and the batch it is working on.
	 */
	public static void stop() {
		isStop = true;
	}

	/**
	 * Joins today's date with the given HH:mm:ss and parses the result in the default time zone,
	 * returning epoch milliseconds; on a parse failure it logs the error and returns 0.
	 */
	private static long getTimeMillis(String time) {
		try {
			DateFormat dateFormat = new SimpleDateFormat(DEFAULT_DATE);
			DateFormat dayFormat = new SimpleDateFormat(DATE_YYYY_MM_DD);
			Date curDate = dateFormat.parse(dayFormat.format(new Date()) + " " + time);
			return curDate.getTime();
		} catch (ParseException e) {
			log.error("getTimeMillis ParseException error",e);
		}
		return 0;
	}
}
