/*
 * Sums the calls and usec counters found in Redis INFO commandstats text into one CommandStats
 * total, and reports whether a node is a replica from its INFO replication text.
 */
package kd.bos.cache.redis.backendcheck;

import java.util.Arrays;
import java.util.Map;

import redis.clients.jedis.Jedis;

public class JedisStatsParse {
	/**
	 * 判断节点是否为从节点
	 */
	static boolean isSlave(Jedis jedis) {
		String replication = jedis.info("replication");
		// A node counts as a replica only when its replication section contains the exact text
		// "role:slave"; any other role returns false.
		return replication.contains("role:slave");
	}

	/**
	 * 聚合集群所有节点统计信息
	 */
	private static void aggregateStats(Map<String, String> nodeStats, Map<String, CommandStats> global) {
		nodeStats.entrySet().stream().filter(e -> e.getKey().startsWith("cmdstat_")).forEach(e -> {
			String cmd = e.getKey().substring(8);
			CommandStats stats = parseStats(e.getValue());
			global.merge(cmd, stats, (oldVal, newVal) -> {
				oldVal.calls += newVal.calls;
				oldVal.usec += newVal.usec;
				return oldVal;
			});
		});
	}

	/**
	 * 解析统计数据字符串
	 */
	protected static CommandStats parseStats(String statStr) {
		CommandStats stats = new CommandStats();
		// Each "cmdstat_<name>:calls=..,usec=..,.." line is cut after its first colon and split on
		// commas; calls and usec from every line are added into the same totals, so the result is
		// the node-wide sum over all commands, and other fields such as usec_per_call are ignored.
		Arrays.stream(statStr.split("\r\n")).filter(part -> part.startsWith("cmdstat")).map(part -> part.substring(part.indexOf(":") + 1)).forEach(line -> {
			String[] parts = line.split(",");
			for (String part : parts) {
				String[] kv = part.split("=");
				switch (kv[0]) {
				case "calls":
					stats.calls += Long.parseLong(kv[1]);
					break;
				case "usec":
					stats.usec += Long.parseLong(kv[1]);
					break;
				}
			}
		});
		return stats;
	}

	// 统计数据结构
	static class CommandStats {
		long calls;
		long usec;

		double getAvgUsec() {
			// With usec 500 and calls 4 this gives 125.0; with no calls it gives 0 instead of
			// dividing by zero.
			return calls > 0 ? (double) usec / calls : 0;
		}

		@Override
		public String toString() {
			return "CommandStats{" + "calls=" + calls + ", usec=" + usec + ", avgUsec=" + getAvgUsec() + '}';
		}
	}
}
