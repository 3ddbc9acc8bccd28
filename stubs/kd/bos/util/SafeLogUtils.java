/* Stand-in for the platform's safe logging helper: logs through the logging stand-in. */
package kd.bos.util;

import kd.bos.logging.LogFactory;

public class SafeLogUtils {

    public static void error(Class<?> cls, String msg, Throwable t) {
        LogFactory.getLog(cls).error(msg, t);
    }
}
