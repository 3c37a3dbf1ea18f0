/*
 * Runs the plugin's chat command and its tab completion. The first argument picks a subcommand,
 * and every subcommand except "stats" needs the admin permission; each branch replies through
 * Language message keys. Spawning picks a point near a named player, the sending player, or the
 * first world's spawn. It loads that chunk asynchronously, then hands the spawn to
 * PlatformScheduler at that location. Reload restarts the natural spawner only when the reload
 * callback succeeds, and an engine switch reattaches all live controllers to the new model
 * backend.
 */
package dev.che1s.phantomcreeper.command;

import dev.che1s.phantomcreeper.lang.Language;
import dev.che1s.phantomcreeper.mob.PhantomCreeperController;
import dev.che1s.phantomcreeper.mob.PhantomCreeperManager;
import dev.che1s.phantomcreeper.model.PhantomModel;
import dev.che1s.phantomcreeper.scheduler.PlatformScheduler;
import dev.che1s.phantomcreeper.spawn.NaturalSpawner;
import dev.che1s.phantomcreeper.stats.StatsService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhantomCreeperCommand implements CommandExecutor, TabCompleter {
    private final JavaPlugin plugin;
    private final PhantomCreeperManager manager;
    private final NaturalSpawner spawner;
    private final PhantomModel model;
    private final StatsService stats;
    private final Language language;
    /**
     * Reload callback whose result decides both the reply and whether the natural spawner is
     * restarted.
     */
    private final BooleanSupplier reload;

    public PhantomCreeperCommand(JavaPlugin plugin, PhantomCreeperManager manager, NaturalSpawner spawner,
                                 PhantomModel model, StatsService stats, Language language, BooleanSupplier reload) {
        this.plugin = plugin;
        this.manager = manager;
        this.spawner = spawner;
        this.model = model;
        this.stats = stats;
        this.language = language;
        this.reload = reload;
    }

    /**
     * Every path returns true, so Bukkit never prints its own usage text; a missing or unknown
     * subcommand gets the "command.usage" message instead.
     */
    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (args.length == 0) {
            language.send(sender, "command.usage", Map.of());
            return true;
        }
        String sub = args[0].toLowerCase();
        // "stats" skips the admin check here because stats() applies its own
        // "phantomcreeper.stats" check.
        if (!sub.equals("stats") && !sender.hasPermission("phantomcreeper.admin")) {
            language.send(sender, "command.no-permission", Map.of());
            return true;
        }
        return switch (sub) {
            case "spawn" -> spawn(sender, args);
            case "removeall" -> removeAll(sender);
            case "reload" -> reload(sender);
            case "info" -> info(sender);
            case "stats" -> stats(sender);
            case "engine" -> engine(sender, args);
            default -> {
                language.send(sender, "command.usage", Map.of());
                yield true;
            }
        };
    }

    /**
     * A name argument targets that exact online player, and an unknown name stops here. With no
     * name, a player sender targets themselves. The console gets no target and falls back to the
     * first world's spawn.
     */
    private boolean spawn(CommandSender sender, String[] args) {
        Player target = null;
        if (args.length >= 2) {
            target = Bukkit.getPlayerExact(args[1]);
            if (target == null) {
                language.send(sender, "command.player-not-found", Map.of("player", args[1]));
                return true;
            }
        } else if (sender instanceof Player player) {
            target = player;
        }
        final Location spawn;
        final UUID preferredTarget;
        if (target != null) {
            Location origin = target.getLocation().clone();
            // getDirection is a unit vector, so the point is 12 blocks along the look direction
            // and then 6 up. A player at (0, 64, 0) looking level along +X gives (12, 70, 0).
            spawn = origin.clone().add(origin.getDirection().multiply(12.0D)).add(0.0D, 6.0D, 0.0D);
            preferredTarget = target.getUniqueId();
        } else {
            if (Bukkit.getWorlds().isEmpty()) {
                language.send(sender, "command.spawn-failed", Map.of());
                return true;
            }
            World world = Bukkit.getWorlds().getFirst();
            // Without a player, the point is offset 12 on each axis from world spawn and carries
            // no preferred target.
            spawn = world.getSpawnLocation().clone().add(12.0D, 12.0D, 12.0D);
            preferredTarget = null;
        }
        // Only the failure reply uses this location: the target player's current position, or the
        // spawn point when there is no player.
        Location scheduleAt = target == null ? spawn : target.getLocation();
        World world = spawn.getWorld();
        if (world == null) {
            language.send(sender, "command.spawn-failed", Map.of());
            return true;
        }
        // Shifting right by 4 turns a block coordinate into a chunk coordinate, flooring for
        // negatives. Block 31 gives chunk 1, and block -1 gives chunk -1.
        int chunkX = spawn.getBlockX() >> 4;
        int chunkZ = spawn.getBlockZ() >> 4;
        // The chunk is loaded before spawnNow is called, and the spawn itself runs through
        // PlatformScheduler at the spawn location rather than on the future's completion thread.
        world.getChunkAtAsync(chunkX, chunkZ)
                .thenAccept(ignored -> PlatformScheduler.runAtLocation(plugin, spawn, () -> {
                    // A null controller from spawnNow is treated as a failed spawn.
                    if (manager.spawnNow(spawn, preferredTarget) == null) {
                        language.send(sender, "command.spawn-failed", Map.of());
                    } else {
                        language.send(sender, "command.spawn-success", Map.of());
                    }
                }))
                .exceptionally(exception -> {
                    PlatformScheduler.runAtLocation(plugin, scheduleAt, () ->
                            language.send(sender, "command.spawn-failed", Map.of()));
                    return null;
                });
        // Returns before the spawn has happened; the success or failure reply arrives later from
        // the scheduled task.
        return true;
    }

    private boolean removeAll(CommandSender sender) {
        // The count is read before removal so the reply reports how many were removed.
        int count = manager.size();
        manager.removeAll();
        language.send(sender, "command.removed", Map.of("count", Integer.toString(count)));
        return true;
    }

    private boolean reload(CommandSender sender) {
        if (reload.getAsBoolean()) {
            spawner.restart();
            language.send(sender, "command.reloaded", Map.of());
        } else {
            language.send(sender, "command.reload-failed", Map.of());
        }
        return true;
    }

    /**
     * Per-entity status comes only from the first controller. With none, the position, velocity
     * and health fields show "-" and hitboxes shows "0".
     */
    private boolean info(CommandSender sender) {
        PhantomCreeperController first = manager.firstController();
        language.send(sender, "command.info", Map.ofEntries(
                Map.entry("count", Integer.toString(manager.size())),
                Map.entry("natural", Integer.toString(manager.naturalCount())),
                Map.entry("natural_limit", Integer.toString(manager.naturalLimit())),
                Map.entry("model", language.plain(model.isLoaded() ? "status.loaded" : "status.waiting", Map.of())),
                Map.entry("engine", model.backendName()),
                Map.entry("position", first == null ? "-" : first.positionStatus()),
                Map.entry("velocity", first == null ? "-" : first.velocityStatus()),
                Map.entry("health", first == null ? "-" : first.healthStatus()),
                Map.entry("hitboxes", first == null ? "0" : Integer.toString(first.hitboxCount()))
        ));
        return true;
    }

    /**
     * Console senders get "command.player-only". Players need "phantomcreeper.stats", which an
     * admin does not get implicitly from the check in onCommand.
     */
    private boolean stats(CommandSender sender) {
        if (sender instanceof Player player) {
            if (!player.hasPermission("phantomcreeper.stats")) {
                language.send(player, "command.no-permission", Map.of());
                return true;
            }
            StatsService.PlayerStats playerStats = stats.get(player.getUniqueId());
            language.send(player, "command.stats", Map.of(
                    "kills", Long.toString(playerStats.kills()),
                    "deaths", Long.toString(playerStats.deaths())
            ));
            return true;
        }
        language.send(sender, "command.player-only", Map.of());
        return true;
    }

    private boolean engine(CommandSender sender, String[] args) {
        if (args.length < 2) {
            language.send(sender, "command.engine-usage", Map.of());
            return true;
        }
        // The backend name is lowercased before the switch, but the error reply echoes the
        // argument as typed along with the comma-joined available backends.
        String requested = args[1].toLowerCase();
        if (!model.switchBackend(requested)) {
            language.send(sender, "command.engine-unavailable", Map.of(
                    "engine", args[1],
                    "available", String.join(", ", model.availableBackends())
            ));
            return true;
        }
        // Runs only after a successful switch, so existing creepers are reattached to the newly
        // selected backend.
        manager.reattachAll();
        language.send(sender, "command.engine-switched", Map.of("engine", model.backendName()));
        return true;
    }

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        if (args.length == 1) {
            // "stats" is always offered, and the admin subcommands only with the same permission
            // onCommand checks.
            List<String> commands = new ArrayList<>(List.of("stats"));
            if (sender.hasPermission("phantomcreeper.admin")) {
                commands.addAll(List.of("spawn", "removeall", "reload", "info", "engine"));
            }
            return filter(commands, args[0]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("engine")) {
            return filter(model.availableBackends().stream().toList(), args[1]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("spawn")) {
            List<String> names = new ArrayList<>();
            Bukkit.getOnlinePlayers().forEach(player -> names.add(player.getName()));
            return filter(names, args[1]);
        }
        // An empty list rather than null stops Bukkit from falling back to its default player-name
        // completion.
        return List.of();
    }

    /**
     * Matches by case-insensitive prefix and sorts by natural order. Prefix "Re" over the admin
     * list gives [reload, removeall], and an empty prefix returns everything sorted.
     */
    private static List<String> filter(List<String> values, String prefix) {
        String lower = prefix.toLowerCase();
        return values.stream().filter(value -> value.toLowerCase().startsWith(lower)).sorted().toList();
    }
}
