// Stand-in for Paper's API: Folia's global scheduler, run on the same server tick as the Bukkit one.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;
import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class GlobalRegionScheduler {
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period) {
        return Bukkit.getServer().getScheduler().schedule(plugin, task::accept, initialDelay, Math.max(1, period));
    }

    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delay) {
        return Bukkit.getServer().getScheduler().schedule(plugin, task::accept, delay, 0);
    }
}
