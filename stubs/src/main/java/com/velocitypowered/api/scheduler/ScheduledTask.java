/* Stand-in for the Velocity API, which no registry here serves: only the members this project calls. */
package com.velocitypowered.api.scheduler;

/** A task the scheduler has accepted. */
public interface ScheduledTask {
}
