/*
 * Tests the config reader and the config migration on in-memory YAML, with no server. read turns a
 * configuration into PluginSettings: it swaps pairs given out of order, replaces invalid values
 * with defaults and clamps fractions. migrate rewrites old keys in place and returns whether it
 * changed anything. The last test ties the two together: the bundled config.yml needs no migration
 * and reads the same as an empty configuration.
 */
package dev.che1s.phantomcreeper.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class ConfigRulesTest {
    /**
     * Builds a configuration from alternating path and value arguments.
     */
    private static YamlConfiguration config(Object... pathsAndValues) {
        YamlConfiguration config = new YamlConfiguration();
        for (int i = 0; i < pathsAndValues.length; i += 2) config.set((String) pathsAndValues[i], pathsAndValues[i + 1]);
        return config;
    }

    @Test
    void rangesSpeedsRadiiAndSpawnBoundsAreOrdered() {
        // Each pair is given in the wrong order: lose range below acquire range, max speed below
        // cruise and chase, cancel radius below trigger radius, and minimum spawn bounds above the
        // maximums.
        PluginSettings settings = ConfigSettingsReader.read(config(
                "targeting.acquire-range", 48.0, "targeting.lose-range", 30.0,
                "movement.max-speed", 0.3, "movement.cruise-speed", 0.6, "movement.chase-speed", 0.48,
                "combat.trigger-radius", 4.0, "combat.fuse-cancel-radius", 2.0,
                "natural-spawn.spawn-area.min-distance", 40.0, "natural-spawn.spawn-area.max-distance", 20.0,
                "natural-spawn.spawn-area.min-height-offset", 5.0, "natural-spawn.spawn-area.max-height-offset", -3.0));
        // The lose range is raised to 48, the max speed to 0.6 and the cancel radius to 4. The
        // spawn-area bounds come back swapped into order.
        assertEquals(48.0, settings.targeting().loseRange());
        assertEquals(0.6, settings.movement().maxSpeed());
        assertEquals(4.0, settings.combat().fuseCancelRadius());
        assertEquals(new PluginSettings.SpawnArea(20.0, 40.0, -3.0, 5.0), settings.naturalSpawn().spawnArea());
    }

    @Test
    void invalidValuesFallBackAndFractionsClamp() {
        // Each entry is invalid or needs normalising, except the zero damage, which must be kept.
        PluginSettings settings = ConfigSettingsReader.read(config(
                "model.scale", -1.0, "model.name", "  ", "model.engine", " ModelEngine ", "combat.max-health", Double.NaN,
                "combat.fuse-ticks", -5, "natural-spawn.check-interval-ticks", 0, "combat.explosion.damage", 0.0,
                "movement.acceleration", 1.5, "natural-spawn.nightly-difficulty-spawn.chances.easy", -0.2,
                "natural-spawn.nightly-difficulty-spawn.chances.hard", Double.POSITIVE_INFINITY));
        // A negative scale, blank name, NaN health, negative fuse and zero interval fall back to
        // defaults. The engine name is trimmed and lowercased.
        assertEquals(1.25, settings.model().scale());
        assertEquals("phantom_creeper", settings.model().name());
        assertEquals("modelengine", settings.model().engine());
        assertEquals(24.0, settings.combat().maxHealth());
        assertEquals(30, settings.combat().fuseTicks());
        assertEquals(200L, settings.naturalSpawn().checkIntervalTicks());
        assertEquals(0.0, settings.combat().explosion().damage());
        // Fractions clamp, so 1.5 becomes 1.0 and -0.2 becomes 0.0. The infinite hard chance is
        // not clamped to 1 but falls back to its default of 0.20.
        assertEquals(1.0, settings.movement().acceleration());
        assertEquals(0.0, settings.naturalSpawn().difficultySpawn().easyChance());
        assertEquals(0.20, settings.naturalSpawn().difficultySpawn().hardChance());
    }

    @Test
    void thresholdTriggersDefaultFilterAndSort() {
        String path = "natural-spawn.phantom-threshold-spawn.triggers";
        var defaults = List.of(new PluginSettings.PhantomThreshold(3, 1), new PluginSettings.PhantomThreshold(6, 2));
        // A missing or empty trigger list gives the defaults: 3 phantoms for 1 creature, 6 for 2.
        assertEquals(defaults, ConfigSettingsReader.read(config()).naturalSpawn().phantomThresholdSpawn().triggers());
        assertEquals(defaults, ConfigSettingsReader.read(config(path, List.of())).naturalSpawn().phantomThresholdSpawn().triggers());
        // A list whose only entry is rejected yields an empty list, not the defaults.
        assertEquals(List.of(), ConfigSettingsReader.read(config(path, List.of(Map.of("phantom-count", 0))))
                .naturalSpawn().phantomThresholdSpawn().triggers());
        var triggers = ConfigSettingsReader.read(config(path, List.of(
                Map.of("phantom-count", 8, "spawn-count", 3), Map.of("phantom-count", 2, "spawn-count", -1),
                Map.of("phantom-count", "4"), Map.of("phantom-count", 5, "spawn-count", 2))))
                .naturalSpawn().phantomThresholdSpawn().triggers();
        // The result is sorted by phantom count, which is why the entry for 8, given first, comes
        // last.
        assertEquals(List.of(new PluginSettings.PhantomThreshold(1, 1), new PluginSettings.PhantomThreshold(5, 2),
                new PluginSettings.PhantomThreshold(8, 3)), triggers);
    }

    @Test
    void migrationRunsOnceAndKeepsSetValues() {
        // An explosion-power of -1.0 ends as a radius of 6.0. Keys already in the new layout keep
        // their values, and the old min-height-offset moves under spawn-area.
        YamlConfiguration old = config("combat.explosion-power", -1.0, "movement.minimum-separation", 9.0,
                "natural-spawn.max-active", 3, "natural-spawn.min-height-offset", -2.0);
        assertTrue(ConfigMigrationService.migrate(old));
        assertEquals(6.0, old.getDouble("combat.explosion.radius", 0));
        assertEquals(9.0, old.getDouble("movement.minimum-separation", 0));
        assertEquals(3, old.getInt("natural-spawn.max-active", 0));
        assertEquals(-2.0, old.getDouble("natural-spawn.spawn-area.min-height-offset", 0));
        // A second run finds nothing to change and returns false.
        assertFalse(ConfigMigrationService.migrate(old));

        // A config already partly in the new layout still migrates. The missing max-active is
        // filled with 10 and set values stay, but explosion damage and spawn-area are not added.
        YamlConfiguration newer = config("combat.explosion.radius", 5.0, "natural-spawn.check-interval-ticks", 100);
        assertTrue(ConfigMigrationService.migrate(newer));
        assertEquals(10, newer.getInt("natural-spawn.max-active", 0));
        assertEquals(5.0, newer.getDouble("combat.explosion.radius", 0));
        assertEquals(100, newer.getInt("natural-spawn.check-interval-ticks", 0));
        assertNull(newer.get("combat.explosion.damage"));
        assertNull(newer.get("natural-spawn.spawn-area"));
    }

    @Test
    void bundledConfigNeedsNoMigrationAndHoldsTheReadersDefaults() throws Exception {
        YamlConfiguration bundled;
        try (var reader = new InputStreamReader(getClass().getResourceAsStream("/config.yml"), StandardCharsets.UTF_8)) {
            bundled = YamlConfiguration.loadConfiguration(reader);
        }
        assertFalse(ConfigMigrationService.migrate(bundled));
        // Reading an empty configuration gives the reader's built-in defaults, so equality shows
        // the bundled file repeats them exactly.
        assertEquals(ConfigSettingsReader.read(new YamlConfiguration()), ConfigSettingsReader.read(bundled));
    }
}
