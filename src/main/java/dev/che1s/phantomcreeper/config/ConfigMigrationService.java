/*
 * Brings an older or partial config up to the current layout in place and reports whether anything
 * changed, so the caller knows to save. Simple keys get a default only when absent. The legacy
 * explosion and natural-spawn blocks are rebuilt in nested form, carrying old values across and
 * deleting the old keys. Each step is skipped once its new key exists, so running the migration on
 * an already migrated config changes nothing.
 */
package dev.che1s.phantomcreeper.config;

import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;

final class ConfigMigrationService {
    private ConfigMigrationService() {}

    /**
     * The non-short-circuiting |= makes every step run even after an earlier one has already
     * reported a change.
     */
    static boolean migrate(FileConfiguration config) {
        boolean changed = false;
        changed |= setIfMissing(config, "movement.minimum-separation", 6.0D);
        changed |= setIfMissing(config, "combat.fuse-cancel-radius", 7.0D);
        changed |= setIfMissing(config, "model.engine", "auto");
        changed |= setIfMissing(config, "model.modelengine-auto-install-blueprint", true);
        changed |= setIfMissing(config, "bstats-enabled", true);
        changed |= migrateLegacyExplosionConfig(config);
        changed |= migrateLegacySpawnConfig(config);
        return changed;
    }

    /**
     * A key that is already set keeps its value, whatever it is.
     */
    private static boolean setIfMissing(FileConfiguration config, String path, Object value) {
        if (config.isSet(path)) {
            return false;
        }
        config.set(path, value);
        return true;
    }

    /**
     * The presence of "combat.explosion.radius" marks a migrated config. The old power is doubled
     * into a radius: power 3, or a missing or invalid power, gives radius 6. Damage and falloff
     * have no legacy key and get fixed defaults, and setting a key to null removes it.
     */
    private static boolean migrateLegacyExplosionConfig(FileConfiguration config) {
        if (config.isSet("combat.explosion.radius")) return false;
        double legacyPower = positive(config.getDouble("combat.explosion-power", 3.0D), 3.0D);
        config.set("combat.explosion.radius", legacyPower * 2.0D);
        config.set("combat.explosion.damage", 20.0D);
        config.set("combat.explosion.damage-falloff", true);
        config.set("combat.explosion.break-blocks", config.getBoolean("combat.break-blocks", false));
        config.set("combat.explosion.set-fire", config.getBoolean("combat.set-fire", false));
        config.set("combat.explosion.damage-self", config.getBoolean("combat.damage-self", false));
        config.set("combat.explosion-power", null);
        config.set("combat.break-blocks", null);
        config.set("combat.set-fire", null);
        config.set("combat.damage-self", null);
        return true;
    }

    /**
     * max-active is filled on its own, so it is added even when the rest of the spawn section is
     * already in the new layout.
     */
    private static boolean migrateLegacySpawnConfig(FileConfiguration config) {
        boolean changed = false;
        if (!config.isSet("natural-spawn.max-active")) {
            config.set("natural-spawn.max-active", 10);
            changed = true;
        }
        // "check-interval-ticks" is the marker for the new layout, and everything below runs only
        // when it is absent.
        if (config.isSet("natural-spawn.check-interval-ticks")) return changed;
        config.set("natural-spawn.check-interval-ticks", 200L);
        config.set("natural-spawn.night-start-time", 13000L);
        config.set("natural-spawn.night-end-time", 23000L);
        // The old flat distance and height keys move under spawn-area. Distances must be positive
        // and offsets only finite, so a negative offset carries over.
        config.set("natural-spawn.spawn-area.min-distance", positive(config.getDouble("natural-spawn.min-distance", 18.0D), 18.0D));
        config.set("natural-spawn.spawn-area.max-distance", positive(config.getDouble("natural-spawn.max-distance", 32.0D), 32.0D));
        config.set("natural-spawn.spawn-area.min-height-offset", finite(config.getDouble("natural-spawn.min-height-offset", 6.0D), 6.0D));
        config.set("natural-spawn.spawn-area.max-height-offset", finite(config.getDouble("natural-spawn.max-height-offset", 12.0D), 12.0D));
        config.set("natural-spawn.nightly-difficulty-spawn.enabled", true);
        config.set("natural-spawn.nightly-difficulty-spawn.spawn-count", 1);
        config.set("natural-spawn.nightly-difficulty-spawn.chances.easy", 0.05D);
        config.set("natural-spawn.nightly-difficulty-spawn.chances.normal", 0.10D);
        config.set("natural-spawn.nightly-difficulty-spawn.chances.hard", 0.20D);
        config.set("natural-spawn.phantom-threshold-spawn.enabled", true);
        config.set("natural-spawn.phantom-threshold-spawn.scan-radius", 32.0D);
        // Default triggers: 3 nearby phantoms spawn 1 creeper, and 6 spawn 2.
        config.set("natural-spawn.phantom-threshold-spawn.triggers", List.of(
                Map.of("phantom-count", 3, "spawn-count", 1),
                Map.of("phantom-count", 6, "spawn-count", 2)));
        // Legacy keys are removed, including interval-ticks, chance, only-night-or-thunder and
        // max-near-player, whose values are not carried into any new key.
        config.set("natural-spawn.interval-ticks", null);
        config.set("natural-spawn.chance", null);
        config.set("natural-spawn.only-night-or-thunder", null);
        config.set("natural-spawn.max-near-player", null);
        config.set("natural-spawn.min-distance", null);
        config.set("natural-spawn.max-distance", null);
        config.set("natural-spawn.min-height-offset", null);
        config.set("natural-spawn.max-height-offset", null);
        return true;
    }

    private static double finite(double value, double fallback) {
        return Double.isFinite(value) ? value : fallback;
    }

    /**
     * Zero, negative, NaN and infinite values all take the fallback.
     */
    private static double positive(double value, double fallback) {
        return Double.isFinite(value) && value > 0.0D ? value : fallback;
    }
}
