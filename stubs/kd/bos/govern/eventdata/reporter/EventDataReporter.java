/* Stand-in for the platform's governance event reporter: writes each event to the log. */
package kd.bos.govern.eventdata.reporter;

import kd.bos.govern.eventdata.types.LimitEvent;
import kd.bos.logging.LogFactory;

public class EventDataReporter {

    public static void report(LimitEvent event, String message) {
        LogFactory.getLog(EventDataReporter.class).warn(event.getClass().getSimpleName() + ": " + message);
    }
}
