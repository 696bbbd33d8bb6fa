/* Stand-in for the Velocity API, which no registry here serves: only the members this project calls. */
package com.velocitypowered.api.scheduler;

import java.util.concurrent.TimeUnit;

public interface Scheduler {

    TaskBuilder buildTask(Object plugin, Runnable task);

    interface TaskBuilder {

        TaskBuilder delay(long time, TimeUnit unit);

        ScheduledTask schedule();
    }
}
