// Stand-in for Paper's API: Folia's entity scheduler; a task whose entity is gone runs its retired callback.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;
import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

public class EntityScheduler {
    private final Entity entity;

    public EntityScheduler(Entity entity) {
        this.entity = entity;
    }

    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
        return runAtFixedRate(plugin, task, retired, 1, 0);
    }

    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delay) {
        return runAtFixedRate(plugin, task, retired, delay, 0);
    }

    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired,
                                        long initialDelay, long period) {
        return Bukkit.getServer().getScheduler().schedule(plugin, scheduled -> {
            // The entity's validity is checked only when the task comes due, whereas Folia runs
            // the retired callback as the entity is removed.
            if (entity.isValid()) {
                task.accept(scheduled);
            } else {
                scheduled.cancel();
                retired.run();
            }
        }, initialDelay, period);
    }
}
