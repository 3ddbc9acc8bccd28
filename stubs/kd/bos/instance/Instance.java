/* Stand-in for the platform's instance information. No monitor runs here, so the service is never paused by one. */
package kd.bos.instance;

public class Instance {

    public static boolean isPausedServiceByMonitor() {
        return false;
    }
}
