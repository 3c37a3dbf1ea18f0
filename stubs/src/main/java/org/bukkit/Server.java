// Stand-in for Paper's API: the server's state (plug-ins, scheduler, worlds, players); standin.Host drives it.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class Server {
    protected final PluginManager pluginManager = new PluginManager();
    protected final Scheduler scheduler = new Scheduler();
    protected final List<World> worlds = new ArrayList<>();
    protected final Map<UUID, Player> players = new LinkedHashMap<>();
    protected final Map<String, String> permissionDefaults = new HashMap<>();
    protected final List<String> log = new ArrayList<>();
    protected long currentTick;

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public Scheduler getScheduler() {
        return scheduler;
    }

    public Collection<Player> getOnlinePlayers() {
        // A snapshot copy that later joins or quits do not change, whereas Paper returns a live
        // unmodifiable view of the online players.
        return List.copyOf(players.values());
    }

    public Player getPlayer(UUID id) {
        return players.get(id);
    }

    public Player getPlayerExact(String name) {
        return players.values().stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public List<World> getWorlds() {
        return List.copyOf(worlds);
    }

    public String getName() {
        return "Paper";
    }

    /**
     * A fixed text in this stub, whereas Paper reports the running server's version.
     */
    public String getVersion() {
        return "stand-in";
    }

    /**
     * Always false in this stub, whereas Paper reports the server's online-mode setting.
     */
    public boolean getOnlineMode() {
        return false;
    }

    public long getCurrentTick() {
        return currentTick;
    }

    public boolean hasDefaultPermission(String permission, boolean op) {
        return switch (permissionDefaults.getOrDefault(permission, "op")) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        };
    }

    public synchronized void print(String line) {
        System.out.println(line);
        log.add(line);
    }

    public final class Scheduler implements BukkitScheduler {
        private final List<BukkitTask> tasks = new ArrayList<>();

        public BukkitTask schedule(Plugin plugin, Consumer<BukkitTask> action, long delay, long period) {
            BukkitTask task = new BukkitTask(plugin, action, currentTick + Math.max(1, delay), period);
            tasks.add(task);
            return task;
        }

        @Override
        public BukkitTask runTask(Plugin plugin, Runnable task) {
            return schedule(plugin, ignored -> task.run(), 1, 0);
        }

        @Override
        public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
            return schedule(plugin, ignored -> task.run(), delay, 0);
        }

        @Override
        public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
            return schedule(plugin, ignored -> task.run(), delay, Math.max(1, period));
        }

        @Override
        public void cancelTasks(Plugin plugin) {
            List.copyOf(tasks).stream().filter(task -> task.getOwner() == plugin).forEach(BukkitTask::cancel);
        }

        void runDue() {
            for (BukkitTask task : List.copyOf(tasks)) {
                try {
                    task.runIfDue(currentTick);
                } catch (RuntimeException | LinkageError exception) {
                    print("[Server] A task of " + task.getOwner().getName() + " failed: " + exception);
                    exception.printStackTrace(System.out);
                }
            }
            tasks.removeIf(BukkitTask::isDone);
        }
    }

    protected void tickServer() {
        currentTick++;
        scheduler.runDue();
        worlds.forEach(World::tick);
    }
}
