/*
 * Runs the plug-in in a test server and checks start-up, shutdown and each /phantomcreeper
 * subcommand by its reply text, sent from the console or from a joined player. Console replies
 * come back joined into one string and player replies as a list, which is why the two are compared
 * in different shapes. A freshly joined player is not op, so the permission checks rely on that
 * default and setOp(true) is what grants access. Start-up without a model engine is checked
 * against the log, and the flush of stats on stop is checked directly in the SQLite file.
 */
package dev.che1s.phantomcreeper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Jobs 1-10: start, stop and every /phantomcreeper subcommand through the plug-in as the host runs it. */
class PluginCommandsTest {
    /**
     * Every expected plug-in message starts with this prefix.
     */
    private static final String PREFIX = "[PhantomCreeper] ";

    @Test
    void startWritesFilesLogsSchedulerAndEngineAndRegistersTheCommand() throws Exception {
        // No config() call is made here, so the plug-in's own files are used, and the expected log
        // lines are English. The JVM default locale is forced to English for the run, and finally
        // restores it so later tests are unaffected.
        Locale previous = Locale.getDefault();
        Locale.setDefault(Locale.ENGLISH);
        // Without config() the plug-in writes config.yml, stats.db and the language files itself
        // on first start.
        try (TestServer server = new TestServer("BetterModel").start()) {
            assertTrue(server.plugin.isEnabled());
            assertTrue(Files.isRegularFile(server.file("config.yml")));
            assertTrue(Files.isRegularFile(server.file("stats.db")));
            // Each bundled language file must be written out. The locale is the assertion message,
            // so a failure names the missing one.
            for (String locale : List.of("en_us", "zh_cn", "ja", "ko", "zh_tw", "de", "fr", "es", "ru")) {
                assertTrue(Files.isRegularFile(server.file("lang/" + locale + ".yml")), locale);
            }
            assertTrue(server.logged(PREFIX + "Using the Paper scheduler."));
            assertTrue(server.logged(PREFIX + "Model engine: BetterModel"));
            assertTrue(server.console("phantomcreeper info").startsWith(PREFIX + "Alive: 0;"));
        } finally {
            Locale.setDefault(previous);
        }
    }

    @Test
    void startWithoutModelEngineLogsItAndDisablesItself() throws Exception {
        // With no model engine installed the plug-in must log that, disable itself without an
        // error while disabling, and leave the command unregistered.
        try (TestServer server = new TestServer().config().start()) {
            assertFalse(server.plugin.isEnabled());
            assertTrue(server.logged(PREFIX + "No model engine found (engine: auto)"));
            assertFalse(server.logged("Error while disabling PhantomCreeper"));
            assertTrue(server.console("phantomcreeper info").startsWith("Unknown command"));
        }
    }

    @Test
    void stopWritesPendingStats() throws Exception {
        try (TestServer server = new TestServer("BetterModel").config().start()) {
            Player steve = server.join("Steve");
            server.console("phantomcreeper spawn Steve");
            server.creepers().getFirst().damage(100, steve);
            // Stops the host directly rather than through close(), so the database can still be
            // opened while the folder exists.
            server.host.stop();
            assertFalse(server.plugin.isEnabled());
            // Reads the table with plain JDBC to prove the kill reached the file and not only
            // memory.
            try (var connection = DriverManager.getConnection("jdbc:sqlite:" + server.file("stats.db"));
                 var statement = connection.prepareStatement("SELECT kills FROM phantomcreeper_stats WHERE player_name = ?")) {
                statement.setString(1, "Steve");
                ResultSet result = statement.executeQuery();
                assertTrue(result.next());
                assertEquals(1, result.getLong("kills"));
            }
        }
    }

    @Test
    void usageForNoOrUnknownSubcommandAndNoPermissionWithoutAdmin() throws Exception {
        try (TestServer server = new TestServer("BetterModel").config().start()) {
            // Both a missing subcommand and an unknown one get this usage line.
            String usage = PREFIX + "Usage: /phantomcreeper stats|spawn [player]|removeall|reload|info|engine <name>";
            assertEquals(usage, server.console("phantomcreeper"));
            assertEquals(usage, server.console("phantomcreeper fly"));
            Player steve = server.join("Steve");
            // Steve is not op, so every admin subcommand is refused. stats is left out because it
            // is meant for players.
            for (String sub : List.of("spawn", "removeall", "reload", "info", "engine")) {
                assertEquals(List.of(PREFIX + "You do not have permission to do that."), server.command(steve, "phantomcreeper " + sub));
            }
            steve.setOp(true);
            assertTrue(server.command(steve, "phantomcreeper info").getFirst().startsWith(PREFIX + "Alive: 0;"));
        }
    }

    @Test
    void spawnPutsACreatureAheadOfAndAboveThePlayerOrNearTheWorldSpawn() throws Exception {
        try (TestServer server = new TestServer("BetterModel").config().start()) {
            Player steve = server.join("Steve");
            assertEquals(PREFIX + "Player Nobody is not online.", server.console("phantomcreeper spawn Nobody"));
            assertEquals(PREFIX + "Phantom creeper spawned.", server.console("phantomcreeper spawn Steve"));
            // The creature is expected 12 blocks along +z and 6 blocks above Steve, within one
            // block.
            Location expected = steve.getLocation().add(0, 6, 12);
            assertTrue(server.creepers().getFirst().getLocation().distance(expected) < 1);
            steve.setOp(true);
            assertEquals(List.of(PREFIX + "Phantom creeper spawned."), server.command(steve, "phantomcreeper spawn"));
            // Console spawn with no player name falls back to the world spawn, offset by 12 on
            // each axis. Exactly one of the three creatures sits there.
            assertEquals(PREFIX + "Phantom creeper spawned.", server.console("phantomcreeper spawn"));
            Location nearSpawn = steve.getWorld().getSpawnLocation().add(12, 12, 12);
            assertEquals(1, server.creepers().stream().filter(creeper -> creeper.getLocation().distance(nearSpawn) < 1).count());
            assertEquals(3, server.creepers().size());
        }
    }

    @Test
    void removeAllRemovesEveryCreatureAndReportsTheCount() throws Exception {
        try (TestServer server = new TestServer("BetterModel").config().start()) {
            // Console spawns with no name go near the world spawn, so no player needs to join.
            server.console("phantomcreeper spawn");
            server.console("phantomcreeper spawn");
            assertEquals(PREFIX + "Phantom creepers removed: 2", server.console("phantomcreeper removeall"));
            assertEquals(List.of(), server.creepers());
            assertTrue(server.console("phantomcreeper info").startsWith(PREFIX + "Alive: 0;"));
        }
    }

    @Test
    void reloadRereadsTheConfigAndReportsAFailure() throws Exception {
        try (TestServer server = new TestServer("BetterModel").config().start()) {
            // The file is changed after start. The reload must pick up the new cap, which shows as
            // natural: 0/3.
            server.config("natural-spawn.max-active", 3);
            assertEquals(PREFIX + "Configuration and language reloaded.", server.console("phantomcreeper reload"));
            assertTrue(server.console("phantomcreeper info").contains("natural: 0/3;"));
            // Empties the lang folder deepest-first, deletes it, and writes a plain file at its
            // path. The next reload then cannot read a language folder and must reply with a short
            // failure while logging the reason.
            try (var files = Files.walk(server.file("lang"))) {
                files.sorted(java.util.Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
            Files.writeString(server.file("lang"), "not a folder");
            assertEquals(PREFIX + "Reload failed; see the console.", server.console("phantomcreeper reload"));
            assertTrue(server.logged(PREFIX + "Reload failed: "));
        }
    }

    @Test
    void infoShowsCountsModelEngineAndTheFirstCreature() throws Exception {
        try (TestServer server = new TestServer("BetterModel").config().start()) {
            server.join("Steve");
            server.console("phantomcreeper spawn Steve");
            String info = server.console("phantomcreeper info");
            // \Q and \E quote the fixed text so its dots and semicolons match literally. The
            // coordinates may be any decimals, the velocity has two decimals, and a fresh creature
            // has 24 of 24 health and one hitbox.
            assertTrue(info.matches("\\Q" + PREFIX + "Alive: 1; natural: 0/10; model: loaded (BetterModel); position: \\E"
                    + "[\\d.]+, [\\d.]+, [\\d.]+; velocity: 0\\.\\d\\d; health: 24\\.0/24\\.0; hitboxes: 1"), info);
        }
    }

    @Test
    void statsShowsThePlayersCountsAndIsForPlayersOnly() throws Exception {
        try (TestServer server = new TestServer("BetterModel").config().start()) {
            Player steve = server.join("Steve");
            assertEquals(List.of(PREFIX + "Phantom creepers killed: 0; killed by them: 0"), server.command(steve, "phantomcreeper stats"));
            // The console has no stats of its own, so it gets the players-only reply.
            assertEquals(PREFIX + "Only players can use this command.", server.console("phantomcreeper stats"));
        }
    }

    @Test
    void engineSwitchesBetweenInstalledEnginesAndReattaches() throws Exception {
        // Two engines are installed so the switch has a target.
        try (TestServer server = new TestServer("BetterModel", "ModelEngine").config().start()) {
            server.join("Steve");
            server.console("phantomcreeper spawn Steve");
            assertEquals(PREFIX + "Usage: /phantomcreeper engine <name>", server.console("phantomcreeper engine"));
            assertEquals(PREFIX + "Model engine Blender is not available. Available: BetterModel, ModelEngine",
                    server.console("phantomcreeper engine Blender"));
            // The lowercase name still matches, and the reply uses the installed engine's
            // spelling. The live creature must then show the new engine with its hitbox.
            assertEquals(PREFIX + "Model engine switched to ModelEngine.", server.console("phantomcreeper engine modelengine"));
            String info = server.console("phantomcreeper info");
            assertTrue(info.contains("model: loaded (ModelEngine)") && info.endsWith("hitboxes: 1"), info);
        }
    }

    @Test
    void tabCompletionOffersSubcommandsByPermissionEnginesAndPlayers() throws Exception {
        try (TestServer server = new TestServer("BetterModel", "ModelEngine").config().start()) {
            Player steve = server.join("Steve");
            // The console holds every permission, so it sees all six subcommands in alphabetical
            // order.
            assertEquals(List.of("engine", "info", "reload", "removeall", "spawn", "stats"),
                    server.host.complete(server.host.console(), "phantomcreeper "));
            // Prefix matching ignores case, so RE matches both reload and removeall.
            assertEquals(List.of("reload", "removeall"), server.host.complete(server.host.console(), "phantomcreeper RE"));
            // Non-op Steve is offered only stats.
            assertEquals(List.of("stats"), server.host.complete(steve, "phantomcreeper "));
            assertEquals(List.of("ModelEngine"), server.host.complete(steve, "phantomcreeper engine m"));
            assertEquals(List.of("Steve"), server.host.complete(steve, "phantomcreeper spawn st"));
        }
    }
}
