/*
 * Stand-in for the platform's backend task manager: registerByMap runs the task in this JVM, first
 * after the map's "delaySecond" and then every "periodSecond" seconds, on daemon threads. The
 * other entries (taskId, runAppids, isSingleTask) choose the app that runs it: here it is this one.
 */
package kd.bos.framework.task;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class BackendTaskManage {

    private static final ScheduledExecutorService SCHEDULER = Executors.newScheduledThreadPool(2, task -> {
        Thread thread = new Thread(task, "BackendTaskManage");
        thread.setDaemon(true);
        return thread;
    });

    public static void registerByMap(Map<String, Object> properties, Runnable task) {
        SCHEDULER.scheduleAtFixedRate(task, ((Number) properties.get("delaySecond")).longValue(),
                ((Number) properties.get("periodSecond")).longValue(), TimeUnit.SECONDS);
    }
}
