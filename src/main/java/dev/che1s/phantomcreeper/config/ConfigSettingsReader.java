/*
 * Turns the loaded config into a PluginSettings record tree, putting a built-in default in place
 * of any value that is missing, non-finite, blank or of the wrong sign. Related values are kept
 * consistent. Lose range is never below acquire range, max speed is never below either travel
 * speed, and the fuse-cancel radius is never below the trigger radius. Spawn-area bounds are
 * reordered so min ≤ max. Chances and acceleration are clamped to [0, 1], and threshold triggers
 * are parsed, filtered and sorted by phantom count.
 */
package dev.che1s.phantomcreeper.config;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;

final class ConfigSettingsReader {
    private ConfigSettingsReader() {}

    static PluginSettings read(FileConfiguration config) {
        double acquireRange = positive(config.getDouble("targeting.acquire-range", 48.0D), 48.0D);
        // Lose range is raised to acquire range when it is smaller: acquire 80 with lose 64 gives
        // lose 80.
        double loseRange = Math.max(acquireRange, positive(config.getDouble("targeting.lose-range", 64.0D), 64.0D));
        double cruiseSpeed = positive(config.getDouble("movement.cruise-speed", 0.32D), 0.32D);
        double chaseSpeed = positive(config.getDouble("movement.chase-speed", 0.48D), 0.48D);
        // Max speed is raised to the faster of cruise and chase: max 0.4 with chase 0.48 gives
        // 0.48.
        double maxSpeed = Math.max(positive(config.getDouble("movement.max-speed", 0.68D), 0.68D), Math.max(cruiseSpeed, chaseSpeed));
        double triggerRadius = positive(config.getDouble("combat.trigger-radius", 2.8D), 2.8D);
        // The fuse-cancel radius is at least the trigger radius: trigger 10 with cancel 7 gives
        // 10.
        double fuseCancelRadius = Math.max(triggerRadius, positive(config.getDouble("combat.fuse-cancel-radius", 7.0D), 7.0D));
        double minSpawnDistance = positive(config.getDouble("natural-spawn.spawn-area.min-distance", 18.0D), 18.0D);
        double maxSpawnDistance = positive(config.getDouble("natural-spawn.spawn-area.max-distance", 32.0D), 32.0D);
        double minHeightOffset = finite(config.getDouble("natural-spawn.spawn-area.min-height-offset", 6.0D), 6.0D);
        double maxHeightOffset = finite(config.getDouble("natural-spawn.spawn-area.max-height-offset", 12.0D), 12.0D);
        return new PluginSettings(
                config.getString("language", "auto").toLowerCase(Locale.ROOT),
                config.getBoolean("bstats-enabled", true),
                new PluginSettings.Model(
                        nonBlank(config.getString("model.engine", "auto"), "auto").toLowerCase(Locale.ROOT),
                        nonBlank(config.getString("model.name", "phantom_creeper"), "phantom_creeper"),
                        positive(config.getDouble("model.scale", 1.25D), 1.25D),
                        nonBlank(config.getString("model.flap-animation", "flap"), "flap"),
                        config.getBoolean("model.modelengine-auto-install-blueprint", true),
                        config.getBoolean("model.keep-base-phantom-visible-if-model-fails", true)
                ),
                new PluginSettings.Targeting(
                        acquireRange,
                        loseRange,
                        config.getBoolean("targeting.ignore-creative", true),
                        config.getBoolean("targeting.ignore-spectator", true),
                        config.getBoolean("targeting.require-line-of-sight", false)
                ),
                new PluginSettings.Movement(
                        cruiseSpeed,
                        chaseSpeed,
                        maxSpeed,
                        fraction(config.getDouble("movement.acceleration", 0.20D), 0.20D),
                        finite(config.getDouble("movement.cruise-height", 6.0D), 6.0D),
                        finite(config.getDouble("movement.strike-height", 1.2D), 1.2D),
                        positive(config.getDouble("movement.close-range", 8.0D), 8.0D),
                        positive(config.getDouble("movement.waypoint-radius", 3.5D), 3.5D),
                        positive(config.getDouble("movement.max-distance-from-home", 72.0D), 72.0D),
                        positive(config.getDouble("movement.minimum-separation", 6.0D), 6.0D)
                ),
                new PluginSettings.Combat(
                        positive(config.getDouble("combat.max-health", 24.0D), 24.0D),
                        triggerRadius,
                        nonNegative(config.getInt("combat.fuse-ticks", 30), 30),
                        fuseCancelRadius,
                        new PluginSettings.Explosion(
                                config.getBoolean("combat.explosion.break-blocks", false),
                                positive(config.getDouble("combat.explosion.radius", 6.0D), 6.0D),
                                nonNegative(config.getDouble("combat.explosion.damage", 20.0D), 20.0D),
                                config.getBoolean("combat.explosion.damage-falloff", true),
                                config.getBoolean("combat.explosion.set-fire", false),
                                config.getBoolean("combat.explosion.damage-self", false)
                        ),
                        nonNegative(config.getInt("combat.drop-phantom-membrane", 2), 2),
                        nonNegative(config.getInt("combat.drop-gunpowder", 2), 2),
                        nonNegative(config.getInt("combat.dropped-experience", 20), 20)
                ),
                new PluginSettings.NaturalSpawn(
                        config.getBoolean("natural-spawn.enabled", true),
                        positive(config.getLong("natural-spawn.check-interval-ticks", 200L), 200L),
                        nonNegative(config.getLong("natural-spawn.night-start-time", 13000L), 13000L),
                        nonNegative(config.getLong("natural-spawn.night-end-time", 23000L), 23000L),
                        config.getBoolean("natural-spawn.only-overworld", true),
                        nonNegative(config.getInt("natural-spawn.max-active", 10), 10),
                        nonNegative(config.getInt("natural-spawn.max-tracked", 20), 20),
                        new PluginSettings.SpawnArea(
                                Math.min(minSpawnDistance, maxSpawnDistance),
                                Math.max(minSpawnDistance, maxSpawnDistance),
                                Math.min(minHeightOffset, maxHeightOffset),
                                Math.max(minHeightOffset, maxHeightOffset)
                        ),
                        new PluginSettings.DifficultySpawn(
                                config.getBoolean("natural-spawn.nightly-difficulty-spawn.enabled", true),
                                positive(config.getInt("natural-spawn.nightly-difficulty-spawn.spawn-count", 1), 1),
                                fraction(config.getDouble("natural-spawn.nightly-difficulty-spawn.chances.easy", 0.05D), 0.05D),
                                fraction(config.getDouble("natural-spawn.nightly-difficulty-spawn.chances.normal", 0.10D), 0.10D),
                                fraction(config.getDouble("natural-spawn.nightly-difficulty-spawn.chances.hard", 0.20D), 0.20D)
                        ),
                        new PluginSettings.PhantomThresholdSpawn(
                                config.getBoolean("natural-spawn.phantom-threshold-spawn.enabled", true),
                                positive(config.getDouble("natural-spawn.phantom-threshold-spawn.scan-radius", 32.0D), 32.0D),
                                phantomThresholds(config)
                        ),
                        List.copyOf(config.getStringList("natural-spawn.worlds"))
                ),
                new PluginSettings.Safety(
                        config.getBoolean("safety.remove-on-chunk-unload", true),
                        nonNegative(config.getInt("safety.despawn-after-ticks", 12000), 12000)
                )
        );
    }

    /**
     * A missing or empty trigger list gets the defaults (3, 1) and (6, 2). A non-numeric count
     * becomes 1, entries with a count of 0 or less are dropped, and the rest are sorted by phantom
     * count. For [{6, 2}, {0, 1}, {"x", 1}] the result is [(1, 1), (6, 2)]. A list whose entries
     * are all invalid yields an empty list, not the defaults.
     */
    private static List<PluginSettings.PhantomThreshold> phantomThresholds(FileConfiguration config) {
        List<Map<?, ?>> values = config.getMapList("natural-spawn.phantom-threshold-spawn.triggers");
        if (values.isEmpty()) {
            return List.of(
                    new PluginSettings.PhantomThreshold(3, 1),
                    new PluginSettings.PhantomThreshold(6, 2)
            );
        }
        return values.stream()
                .map(value -> new PluginSettings.PhantomThreshold(
                        configInt(value.get("phantom-count"), 1),
                        configInt(value.get("spawn-count"), 1)))
                .filter(value -> value.phantomCount() > 0 && value.spawnCount() > 0)
                .sorted((left, right) -> Integer.compare(left.phantomCount(), right.phantomCount()))
                .toList();
    }

    /**
     * Any Number is accepted and truncated by intValue, so 2.9 becomes 2; anything else, including
     * null, takes the fallback.
     */
    private static int configInt(Object value, int fallback) {
        return value instanceof Number number ? number.intValue() : fallback;
    }

    /**
     * Null or whitespace-only strings take the fallback, and other strings are trimmed.
     */
    private static String nonBlank(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value.trim();
    }

    private static double finite(double value, double fallback) {
        return Double.isFinite(value) ? value : fallback;
    }

    private static double positive(double value, double fallback) {
        return Double.isFinite(value) && value > 0.0D ? value : fallback;
    }

    /**
     * The long and int overloads only check sign, since integer values cannot be non-finite.
     */
    private static long positive(long value, long fallback) {
        return value > 0L ? value : fallback;
    }

    private static int nonNegative(int value, int fallback) {
        return value >= 0 ? value : fallback;
    }

    private static long nonNegative(long value, long fallback) {
        return value >= 0L ? value : fallback;
    }

    /**
     * Zero is kept, but NaN, infinity and negative values take the fallback.
     */
    private static double nonNegative(double value, double fallback) {
        return Double.isFinite(value) && value >= 0.0D ? value : fallback;
    }

    private static int positive(int value, int fallback) {
        return value > 0 ? value : fallback;
    }

    private static double fraction(double value, double fallback) {
        return Double.isFinite(value) ? Math.max(0.0D, Math.min(1.0D, value)) : fallback;
    }
}
