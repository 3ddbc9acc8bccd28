/* Stand-in for the platform's logger: writes through log4j; "{}" placeholders take the arguments in turn. */
package kd.bos.logging;

import org.apache.log4j.Logger;

public class Log {

    private final Logger logger;

    Log(Class<?> cls) {
        this.logger = Logger.getLogger(cls);
    }

    public void info(String msg) {
        logger.info(msg);
    }

    public void info(String msg, Throwable t) {
        logger.info(msg, t);
    }

    public void info(String format, Object... args) {
        if (logger.isInfoEnabled()) {
            StringBuilder sb = new StringBuilder();
            int from = 0;
            for (Object arg : args) {
                int at = format.indexOf("{}", from);
                if (at < 0) {
                    break;
                }
                sb.append(format, from, at).append(arg);
                from = at + 2;
            }
            logger.info(sb.append(format.substring(from)).toString());
        }
    }

    public void warn(String msg) {
        logger.warn(msg);
    }

    public void error(String msg) {
        logger.error(msg);
    }

    public void error(String msg, Throwable t) {
        logger.error(msg, t);
    }

    public void error(Throwable t) {
        logger.error(t.getMessage(), t);
    }
}
