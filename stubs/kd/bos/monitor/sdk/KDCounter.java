/* Stand-in for the platform's monitoring counter: a named in-memory count. */
package kd.bos.monitor.sdk;

import java.util.concurrent.atomic.AtomicLong;

public class KDCounter {

    private final String name;
    private final AtomicLong count = new AtomicLong();

    private KDCounter(String name) {
        this.name = name;
    }

    public static KDCounter build(String name, String desc) {
        return new KDCounter(name);
    }

    public void inc() {
        count.incrementAndGet();
    }

    @Override
    public String toString() {
        return name + "=" + count.get();
    }
}
