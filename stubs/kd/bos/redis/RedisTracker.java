/*
 * Stand-in for the platform's Redis call tracker. A client that wraps another one implements
 * Tracked; getOriginalObject hands back the innermost client.
 */
package kd.bos.redis;

public class RedisTracker {

    public interface Tracked {
        Object getOriginalObject();
    }

    public static Object getOriginalObject(Object client) {
        while (client instanceof Tracked) {
            client = ((Tracked) client).getOriginalObject();
        }
        return client;
    }
}
