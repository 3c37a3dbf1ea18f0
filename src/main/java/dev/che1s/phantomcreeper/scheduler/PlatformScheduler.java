/*
 * Schedules work through Folia's global, region and entity schedulers when the server is Folia,
 * and through the classic Bukkit scheduler otherwise. Each static method builds one task and
 * returns a TaskHandle whose only job is to cancel it, so callers keep the handle and never touch
 * either platform's task type. Delays and periods are raised to at least one tick on both paths.
 * On the Bukkit path the location or entity argument is ignored, and the runnable goes to the main
 * scheduler.
 */
package dev.che1s.phantomcreeper.scheduler;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class PlatformScheduler {
    /**
     * Worked out once, when the class loads, by probing for a Folia-only class. Every method
     * branches on this flag.
     */
    private static final boolean FOLIA = classExists("io.papermc.paper.threadedregions.RegionizedServer");

    private PlatformScheduler() {
    }

    public static boolean isFolia() {
        return FOLIA;
    }

    public static TaskHandle globalTimer(JavaPlugin plugin, long initialDelay, long period, Runnable runnable) {
        if (FOLIA) {
            // Math.max(1, x) turns a delay or period of 0 or -5 into 1 tick. Folia's fixed-rate
            // and delayed schedulers require values of at least 1.
            ScheduledTask task = Bukkit.getGlobalRegionScheduler()
                    .runAtFixedRate(plugin, scheduledTask -> runnable.run(), Math.max(1, initialDelay),
                            Math.max(1, period));
            return foliaHandle(task);
        }
        BukkitTask task = Bukkit.getScheduler()
                .runTaskTimer(plugin, runnable, Math.max(1, initialDelay), Math.max(1, period));
        return task::cancel;
    }

    public static TaskHandle runAtLocation(JavaPlugin plugin, Location location, Runnable runnable) {
        // Fails fast with NullPointerException when the location has no world. This happens on
        // both paths, even though the Bukkit path never reads the location.
        Objects.requireNonNull(location.getWorld());
        if (FOLIA) {
            ScheduledTask task = Bukkit.getRegionScheduler()
                    .run(plugin, location, scheduledTask -> runnable.run());
            return foliaHandle(task);
        }
        BukkitTask task = Bukkit.getScheduler().runTask(plugin, runnable);
        return task::cancel;
    }

    public static TaskHandle laterGlobal(JavaPlugin plugin, long delay, Runnable runnable) {
        if (FOLIA) {
            ScheduledTask task = Bukkit.getGlobalRegionScheduler()
                    .runDelayed(plugin, scheduledTask -> runnable.run(), Math.max(1, delay));
            return foliaHandle(task);
        }
        BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, runnable, Math.max(1, delay));
        return task::cancel;
    }

    public static TaskHandle laterAtLocation(JavaPlugin plugin, Location location, long delay, Runnable runnable) {
        Objects.requireNonNull(location.getWorld());
        if (FOLIA) {
            ScheduledTask task = Bukkit.getRegionScheduler()
                    .runDelayed(plugin, location, scheduledTask -> runnable.run(), Math.max(1, delay));
            return foliaHandle(task);
        }
        BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, runnable, Math.max(1, delay));
        return task::cancel;
    }

    public static TaskHandle runOnEntity(JavaPlugin plugin, Entity entity, Runnable runnable) {
        if (FOLIA) {
            // The empty second lambda is the retired callback. If the entity is removed before the
            // task runs, nothing happens. When the entity is already retired, this call can return
            // null, which cancel below tolerates.
            ScheduledTask task = entity.getScheduler().run(plugin, scheduledTask -> runnable.run(), () -> {
            });
            return foliaHandle(task);
        }
        BukkitTask task = Bukkit.getScheduler().runTask(plugin, runnable);
        return task::cancel;
    }

    public static TaskHandle timerOnEntity(JavaPlugin plugin, Entity entity, long initialDelay, long period,
                                           Runnable runnable) {
        if (FOLIA) {
            ScheduledTask task = entity.getScheduler().runAtFixedRate(plugin, scheduledTask -> {
                        // Skips the tick while the entity is invalid but keeps the timer alive.
                        // The Bukkit branch has no such guard.
                        if (entity.isValid()) {
                            runnable.run();
                        }
                    }, () -> {
                    }, Math.max(1, initialDelay),
                    Math.max(1, period));
            return foliaHandle(task);
        }
        BukkitTask task = Bukkit.getScheduler()
                .runTaskTimer(plugin, runnable, Math.max(1, initialDelay), Math.max(1, period));
        return task::cancel;
    }

    public static TaskHandle laterOnEntity(JavaPlugin plugin, Entity entity, long delay, Runnable runnable) {
        if (FOLIA) {
            ScheduledTask task = entity.getScheduler().runDelayed(plugin, scheduledTask -> runnable.run(), () -> {
            }, Math.max(1, delay));
            return foliaHandle(task);
        }
        BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, runnable, Math.max(1, delay));
        return task::cancel;
    }

    /**
     * Defers to cancel so that a null task from an entity scheduler still yields a usable handle.
     */
    private static TaskHandle foliaHandle(ScheduledTask task) {
        return () -> cancel(task);
    }

    /**
     * Cancels the task whatever its state, so an idle repeating task stops too. A null task is a no-op.
     */
    private static void cancel(ScheduledTask task) {
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * Only ClassNotFoundException maps to false. Any other linkage error propagates out of static
     * initialisation.
     */
    private static boolean classExists(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    /**
     * Functional, so a method reference like BukkitTask::cancel or a lambda can serve as a handle.
     */
    @FunctionalInterface
    public interface TaskHandle {
        void cancel();
    }
}
