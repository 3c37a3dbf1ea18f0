// Stand-in for Paper's API: a task of the Folia schedulers (here run on the one server tick).
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
    void cancel();

    enum ExecutionState {
        IDLE,
        RUNNING,
        FINISHED,
        CANCELLED
    }
}
