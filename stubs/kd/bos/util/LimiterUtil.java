/* Stand-in for the platform's limiter helper. A library has no boot phase of its own, so boot counts as finished. */
package kd.bos.util;

public class LimiterUtil {

    public static boolean isSystemBootFinish() {
        return true;
    }
}
