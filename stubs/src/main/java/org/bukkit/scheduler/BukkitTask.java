// Stand-in for Paper's API: a scheduled task, due on a given tick, once or repeating.
package org.bukkit.scheduler;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;

/**
 * A concrete class here that also implements Paper's ScheduledTask, whereas Bukkit's BukkitTask is
 * an interface with no such link.
 */
public class BukkitTask implements ScheduledTask {
    private final Plugin owner;
    private final Consumer<BukkitTask> action;
    private final long period;
    private long nextTick;
    private ExecutionState state = ExecutionState.IDLE;

    public BukkitTask(Plugin owner, Consumer<BukkitTask> action, long nextTick, long period) {
        this.owner = owner;
        this.action = action;
        this.nextTick = nextTick;
        this.period = period;
    }

    public Plugin getOwner() {
        return owner;
    }

    public boolean isDone() {
        return state == ExecutionState.CANCELLED || state == ExecutionState.FINISHED;
    }

    public void runIfDue(long tick) {
        if (state != ExecutionState.IDLE || tick < nextTick) {
            return;
        }
        state = ExecutionState.RUNNING;
        try {
            action.accept(this);
        } finally {
            if (state == ExecutionState.RUNNING) {
                state = period > 0 ? ExecutionState.IDLE : ExecutionState.FINISHED;
            }
            nextTick = tick + period;
        }
    }

    @Override
    public void cancel() {
        state = ExecutionState.CANCELLED;
    }
}
