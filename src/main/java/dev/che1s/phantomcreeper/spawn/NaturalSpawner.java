/*
 * Periodically gives online players a chance to have mobs spawned around them at night through
 * PhantomCreeperManager. restart schedules checkPlayers on a global timer, and stop cancels it.
 * Each run checks the caps, drops attempt records of players who are no longer online, and queues
 * checkPlayer on each player's own thread in shuffled order. checkPlayer allows at most one
 * difficulty-chance attempt and one phantom-threshold attempt per player, world and day, as
 * recorded in NightlyAttemptTracker. spawnBatch spreads the spawns in a ring around the player,
 * and spawnOne hands each one to the manager on the thread that owns the target location.
 */
package dev.che1s.phantomcreeper.spawn;

import dev.che1s.phantomcreeper.config.PluginSettings;
import dev.che1s.phantomcreeper.mob.PhantomCreeperManager;
import dev.che1s.phantomcreeper.scheduler.PlatformScheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Difficulty;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class NaturalSpawner {
  private final JavaPlugin plugin;
  private final Supplier<PluginSettings> settings;
  private final PhantomCreeperManager manager;
  private final NightlyAttemptTracker nightlyAttempts = new NightlyAttemptTracker();
  /**
   * Handle of the repeating timer. restart sets it, and it is null once stop has run.
   */
  private PlatformScheduler.TaskHandle task;

  public NaturalSpawner(
      JavaPlugin plugin, Supplier<PluginSettings> settings, PhantomCreeperManager manager) {
    this.plugin = plugin;
    this.settings = settings;
    this.manager = manager;
  }

  /**
   * Stopping first means a reload never leaves two timers running. The configured interval is used
   * as both the initial delay and the period, and it is read only here, so a changed interval
   * needs another restart.
   */
  public void restart() {
    stop();
    PluginSettings current = settings.get();
    if (!current.naturalSpawn().enabled()) return;
    task = PlatformScheduler.globalTimer(
        plugin,
        current.naturalSpawn().checkIntervalTicks(),
        current.naturalSpawn().checkIntervalTicks(),
        this::checkPlayers);
  }

  public void stop() {
    // The field is read and cleared before cancelling, so a second stop call does nothing.
    PlatformScheduler.TaskHandle current = task;
    task = null;
    if (current != null) current.cancel();
  }

  private void checkPlayers() {
    PluginSettings current = settings.get();
    // Cheap exit before any players are touched. The tracked limit is raised to at least 1, so a
    // configured 0 or negative value still allows one tracked mob.
    if (!current.naturalSpawn().enabled()
        || manager.size() >= Math.max(1, current.naturalSpawn().maxTracked())
        || manager.naturalCount() >= current.naturalSpawn().maxActive()) {
      return;
    }
    List<Player> players = new ArrayList<>(Bukkit.getOnlinePlayers());
    Set<UUID> onlineIds =
        players.stream().map(OfflinePlayer::getUniqueId).collect(Collectors.toUnmodifiableSet());
    // Records of departed players are dropped so the map does not grow. A player who rejoins
    // during the same night therefore starts with fresh attempts.
    nightlyAttempts.retainPlayers(onlineIds);
    // Shuffling varies which players can reach the caps first when few spawns remain.
    Collections.shuffle(players);
    for (Player player : players) {
      // Each check runs later on the player's own thread, so every condition is checked again
      // there.
      PlatformScheduler.runOnEntity(plugin, player, () -> checkPlayer(player));
    }
  }

  private void checkPlayer(Player player) {
    // The player may have left between dispatch and execution.
    if (!player.isOnline()) return;
    PluginSettings current = settings.get();
    PluginSettings.NaturalSpawn natural = current.naturalSpawn();
    World world = player.getWorld();
    if (!current.worldAllowed(world.getName())) return;
    if (natural.onlyOverworld() && world.getEnvironment() != World.Environment.NORMAL) return;
    if (!isNight(world, natural)) return;
    // Caps are checked again because tasks for earlier players in the same cycle may already have
    // spawned mobs.
    if (manager.size() >= Math.max(1, natural.maxTracked())
        || manager.naturalCount() >= natural.maxActive()) {
      return;
    }
    // Each kind of attempt happens at most once per player, world and in-game day.
    long day = Math.floorDiv(world.getFullTime(), 24000L);
    NightlyAttemptTracker.State state =
        nightlyAttempts.state(player.getUniqueId(), world.getUID(), day);
    if (state.difficultyAttempted() && state.thresholdAttempted()) return;
    PluginSettings.DifficultySpawn difficulty = natural.difficultySpawn();
    if (difficulty.enabled() && !state.difficultyAttempted()) {
      // The attempt is marked before the roll, so a failed roll still uses up the day's difficulty
      // attempt.
      state = state.withDifficultyAttempted();
      nightlyAttempts.markDifficulty(player.getUniqueId(), state);
      // For example, a chance of 0.25 spawns when nextDouble falls below 0.25. Peaceful falls to
      // the default branch and yields 0, which disables the roll.
      double chance = chance(world.getDifficulty(), difficulty);
      if (chance > 0.0 && ThreadLocalRandom.current().nextDouble() < chance) {
        spawnBatch(player, difficulty.spawnCount());
      }
    }
    PluginSettings.PhantomThresholdSpawn threshold = natural.phantomThresholdSpawn();
    if (threshold.enabled() && !state.thresholdAttempted()) {
      int nearby =
          countNearbyPhantoms(player, threshold.scanRadius());
      // Picks the highest trigger the count reaches. With triggers at 3 and 6 and 7 phantoms
      // nearby, the 6-phantom trigger's spawn count is used.
      PluginSettings.PhantomThreshold matched = threshold.triggers().stream()
          .filter(trigger -> nearby >= trigger.phantomCount())
          .max(Comparator.comparingInt(PluginSettings.PhantomThreshold::phantomCount))
          .orElse(null);
      if (matched != null) {
        // The threshold is marked only when a trigger matches, so later checks the same night can
        // still fire as phantoms gather.
        nightlyAttempts.markThreshold(player.getUniqueId(), state);
        spawnBatch(player, matched.spawnCount());
      }
    }
  }

  private int countNearbyPhantoms(Player player, double radius) {
    Location center = player.getLocation();
    // The three radius values are half-extents of a box centred on the player, and the predicate
    // counts only phantoms.
    return player
        .getWorld()
        .getNearbyEntities(
            center,
            radius,
            radius,
            radius,
            entity -> entity.getType() == EntityType.PHANTOM)
        .size();
  }

  private void spawnBatch(Player player, int requestedCount) {
    PluginSettings current = settings.get();
    PluginSettings.NaturalSpawn natural = current.naturalSpawn();
    // Settings are read again because they may have been reloaded since the check began.
    if (!natural.enabled()) return;
    // At least one spawn is attempted even if the configured count is 0 or negative.
    int count = Math.max(1, requestedCount);
    double base = ThreadLocalRandom.current().nextDouble(Math.PI * 2.0);
    for (int i = 0; i < count; i++) {
      if (manager.size() >= Math.max(1, natural.maxTracked())
          || manager.naturalCount() >= natural.maxActive()) {
        break;
      }
      // Spawns are spaced evenly around the circle from a random starting angle, each with up to
      // ±0.35 rad of jitter. With a count of 4, they land near base, base+π/2, base+π and
      // base+3π/2.
      double angle = base + i * Math.PI * 2.0 / count
          + ThreadLocalRandom.current().nextDouble(-0.35, 0.35);
      spawnOne(player, natural.spawnArea(), angle);
    }
  }

  private void spawnOne(Player player, PluginSettings.SpawnArea area, double angle) {
    World world = player.getWorld();
    Location base = player.getLocation();
    // Swapped bounds still give a valid range. With min 40 and max 20, both become 40, so the
    // distance is fixed at 40.
    double maxDistance = Math.max(area.minDistance(), area.maxDistance());
    double minDistance = Math.min(area.minDistance(), maxDistance);
    double distance = random(minDistance, maxDistance);
    double x = base.getX() + Math.cos(angle) * distance;
    double z = base.getZ() + Math.sin(angle) * distance;
    double minHeight = Math.min(area.minHeightOffset(), area.maxHeightOffset());
    double maxHeight = Math.max(area.minHeightOffset(), area.maxHeightOffset());
    double y = base.getY() + random(minHeight, maxHeight);
    int blockX = (int) Math.floor(x);
    int blockZ = (int) Math.floor(z);
    // Unloaded chunks are skipped rather than loaded. Flooring before the arithmetic shift by 4
    // (16 blocks per chunk) maps x = -0.5 to block -1 and chunk -1.
    if (!world.isChunkLoaded(blockX >> 4, blockZ >> 4)) return;
    // Clamps the height to 3 blocks inside the world's minimum and maximum height.
    y = Math.max(world.getMinHeight() + 3, Math.min(world.getMaxHeight() - 3, y));
    Location location =
        new Location(world, x, y, z, ThreadLocalRandom.current().nextFloat() * 360.0F, 0.0F);
    PlatformScheduler.runAtLocation(plugin, location, () -> {
      // The chunk may have unloaded before this task ran on the location's thread.
      if (!world.isChunkLoaded(blockX >> 4, blockZ >> 4)) return;
      manager.spawnNow(location, player.getUniqueId(), PhantomCreeperManager.SpawnSource.NATURAL);
    });
  }

  private static boolean isNight(World world, PluginSettings.NaturalSpawn settings) {
    long time = world.getTime();
    long start = settings.nightStartTime();
    long end = settings.nightEndTime();
    // The window may wrap past midnight. Start 13000 and end 23000 means 13000 ≤ t < 23000, while
    // start 22000 and end 2000 means t ≥ 22000 or t < 2000. Equal values give an empty window.
    return start <= end ? time >= start && time < end : time >= start || time < end;
  }

  /**
   * Peaceful and any other difficulty give 0.
   */
  private static double chance(Difficulty difficulty, PluginSettings.DifficultySpawn settings) {
    return switch (difficulty) {
      case EASY -> settings.easyChance();
      case NORMAL -> settings.normalChance();
      case HARD -> settings.hardChance();
      default -> 0.0;
    };
  }

  private static double random(double first, double second) {
    // Returns first for an empty or reversed range, because nextDouble(origin, bound) throws when
    // bound is not above origin.
    if (second <= first) return first;
    return ThreadLocalRandom.current().nextDouble(first, second);
  }
}
