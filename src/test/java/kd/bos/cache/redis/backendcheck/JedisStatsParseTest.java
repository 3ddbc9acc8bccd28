/*
 * Checks that the commandstats parser adds up calls and usec across every cmdstat line and ignores
 * the other fields. It averages usec per call, here 40 / 4 = 10, and gives 0 rather than NaN when
 * there are no lines.
 */
package kd.bos.cache.redis.backendcheck;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class JedisStatsParseTest {

    @Test
    void sumsCallsAndUsecOfCmdstatLines() {
        JedisStatsParse.CommandStats stats = JedisStatsParse.parseStats("# Commandstats\r\n"
            + "cmdstat_get:calls=3,usec=30,usec_per_call=10.00,rejected_calls=0,failed_calls=0\r\n"
            + "cmdstat_set:calls=1,usec=10,usec_per_call=10.00\r\n");
        assertEquals(4, stats.calls);
        assertEquals(40, stats.usec);
        assertEquals(10.0, stats.getAvgUsec());
        assertEquals(0.0, JedisStatsParse.parseStats("# Commandstats\r\n").getAvgUsec());
    }
}
