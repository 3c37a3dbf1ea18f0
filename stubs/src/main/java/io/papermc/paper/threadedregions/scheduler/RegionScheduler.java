// Stand-in for Paper's API: Folia's region scheduler, run on the same server tick as the Bukkit one.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

public class RegionScheduler {
    public ScheduledTask run(Plugin plugin, Location location, Consumer<ScheduledTask> task) {
        return runDelayed(plugin, location, task, 1);
    }

    public ScheduledTask runDelayed(Plugin plugin, Location location, Consumer<ScheduledTask> task, long delay) {
        return Bukkit.getServer().getScheduler().schedule(plugin, task::accept, delay, 0);
    }
}
