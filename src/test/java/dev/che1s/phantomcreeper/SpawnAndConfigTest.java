/*
 * Checks timed natural spawning at night, that a reload replaces the check timer, that an old
 * config layout is rewritten to the new keys on start, and that the bStats metrics thread follows
 * the bstats-enabled setting. The spawn tests run the check every 20 ticks and advance 60 ticks at
 * a time, so each step spans three checks. The metrics helpers poll the JVM's live threads by
 * name, since that thread is the outside sign that metrics are running.
 */
package dev.che1s.phantomcreeper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.bukkit.GameMode;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Phantom;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Jobs 15, 21 and 22: natural night spawns, the old config layout and bStats. */
class SpawnAndConfigTest {
    @Test
    void naturalSpawnsComeOncePerNightByDifficultyAndByNearbyPhantoms() throws Exception {
        // The normal-difficulty chance of 1.0 makes the nightly spawn certain once night is
        // reached.
        try (TestServer server = new TestServer("BetterModel").config("natural-spawn.check-interval-ticks", 20,
                "natural-spawn.nightly-difficulty-spawn.chances.normal", 1.0).start()) {
            Player steve = server.join("Steve");
            steve.setGameMode(GameMode.CREATIVE);
            World world = steve.getWorld();
            // Time 1000 is daytime and must give no spawn. 14000 is night.
            world.setTime(1000);
            server.tick(60);
            assertEquals(0, server.creepers().size());
            world.setTime(14000);
            server.tick(60);
            assertEquals(1, server.creepers().size());
            // Another 60 ticks of the same night add none, since the difficulty spawn comes once
            // per night.
            server.tick(60);
            assertEquals(1, server.creepers().size());
            // Three phantoms near Steve meet the default lowest threshold of three phantoms for
            // one extra creature.
            for (int i = 0; i < 3; i++) {
                world.spawn(steve.getLocation().add(i, 4, 0), Phantom.class, phantom -> { });
            }
            server.tick(60);
            assertEquals(2, server.creepers().size());
            // Both creatures count as natural against the default cap of 10.
            assertTrue(server.console("phantomcreeper info").contains("natural: 2/10;"));
        }
    }

    @Test
    void reloadThatLengthensTheCheckIntervalLeavesNoOldTimerRunning() throws Exception {
        try (TestServer server = new TestServer("BetterModel").config("natural-spawn.check-interval-ticks", 20).start()) {
            // Three phantoms at night would trigger a spawn within 60 ticks if a 20-tick check
            // still ran. With the interval raised to 6000, zero creatures shows that the 20-tick
            // timer is gone.
            server.config("natural-spawn.check-interval-ticks", 6000);
            server.console("phantomcreeper reload");
            Player steve = server.join("Steve");
            steve.setGameMode(GameMode.CREATIVE);
            steve.getWorld().setTime(13000);
            for (int i = 0; i < 3; i++) {
                steve.getWorld().spawn(steve.getLocation().add(i, 4, 0), Phantom.class, phantom -> { });
            }
            server.tick(60);
            assertEquals(0, server.creepers().size());
        }
    }

    @Test
    void oldConfigLayoutIsUpgradedInPlaceOnStart() throws Exception {
        // Neither config() nor start() is called yet, so the old-layout file is in place before
        // the plug-in first reads it.
        try (TestServer server = new TestServer("BetterModel")) {
            Files.createDirectories(server.file(""));
            Files.writeString(server.file("config.yml"), """
                    language: en_us
                    bstats-enabled: false
                    combat:
                      explosion-power: 4.0
                      break-blocks: false
                      set-fire: true
                    natural-spawn:
                      interval-ticks: 600
                      chance: 0.3
                      min-distance: 20.0
                      max-height-offset: 9.0
                    """);
            server.start();
            YamlConfiguration config = YamlConfiguration.loadConfiguration(server.file("config.yml").toFile());
            // Here explosion-power 4.0 becomes a radius of 8.0, and the check interval ends at 200
            // even though interval-ticks held 600.
            assertEquals(8.0, config.getDouble("combat.explosion.radius", 0));
            assertTrue(config.getBoolean("combat.explosion.set-fire", false));
            assertEquals(20.0, config.getDouble("natural-spawn.spawn-area.min-distance", 0));
            assertEquals(9.0, config.getDouble("natural-spawn.spawn-area.max-height-offset", 0));
            assertEquals(200, config.getInt("natural-spawn.check-interval-ticks", 0));
            // Each old key must be gone after the upgrade. The key is the failure message.
            for (String old : new String[]{"combat.explosion-power", "combat.set-fire", "natural-spawn.interval-ticks",
                    "natural-spawn.chance", "natural-spawn.min-distance", "natural-spawn.max-height-offset"}) {
                assertFalse(config.isSet(old), old);
            }
        }
    }

    /**
     * Polls up to 40 times, 50 ms apart (about two seconds), for a live thread named
     * bStats-Metrics, because the thread may start after the plug-in does. Returns whether one
     * exists at the end.
     */
    private static boolean metricsRunning() throws InterruptedException {
        for (int wait = 0; wait < 40 && Thread.getAllStackTraces().keySet().stream().noneMatch(
                thread -> thread.getName().equals("bStats-Metrics")); wait++) {
            Thread.sleep(50);
        }
        return Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().equals("bStats-Metrics"));
    }

    /**
     * Mirrors metricsRunning: waits up to about two seconds for every bStats-Metrics thread to
     * end, then reports whether none remain.
     */
    private static boolean metricsStopped() throws InterruptedException {
        for (int wait = 0; wait < 40 && Thread.getAllStackTraces().keySet().stream().anyMatch(
                thread -> thread.getName().equals("bStats-Metrics")); wait++) {
            Thread.sleep(50);
        }
        return Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread.getName().equals("bStats-Metrics"));
    }

    @Test
    void bstatsRunsWhileEnabledAndStopsAfterAReloadThatTurnsItOff() throws Exception {
        // The tests run on the plug-in's classes before the jar relocates bStats, so its relocation check is off here.
        System.setProperty("bstats.relocatecheck", "false");
        // No metrics thread may be left over before this server starts, or the later checks would
        // prove nothing.
        assertTrue(metricsStopped());
        try (TestServer server = new TestServer("BetterModel").config("bstats-enabled", true).start()) {
            assertTrue(metricsRunning());
            server.config("bstats-enabled", false);
            server.console("phantomcreeper reload");
            assertTrue(metricsStopped());
        }
    }
}
