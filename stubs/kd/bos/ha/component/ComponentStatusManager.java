/* Stand-in for the platform's HA component status: no HA module runs here, so no URL is flagged. */
package kd.bos.ha.component;

public class ComponentStatusManager {

    public static boolean isException(String url) {
        return false;
    }
}
