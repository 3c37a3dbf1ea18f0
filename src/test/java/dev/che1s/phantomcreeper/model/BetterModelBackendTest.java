/*
 * Drives the BetterModel backend on a started TestServer and checks the effects through the host
 * log. A model name set in config is imported from the bundled pack, and a spawned creature gets a
 * tracker whose scale, animations, damage tint and closing are logged. A lethal hit shows a
 * separate death model that closes 20 ticks later. A creature spawned while BetterModel is
 * disabled stays visible until the plug-in is enabled again and the model loads.
 */
package dev.che1s.phantomcreeper.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.che1s.phantomcreeper.TestServer;

import org.bukkit.entity.Creeper;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.junit.jupiter.api.Test;

class BetterModelBackendTest {

    /**
     * The first Creeper in the first world; orElseThrow fails the test if none was spawned.
     */
    private static Creeper creature(TestServer server) {
        return (Creeper) server.host.getWorlds().getFirst().getEntities().stream()
                .filter(Creeper.class::isInstance).findFirst().orElseThrow();
    }

    /**
     * Counts matching log lines, needed where the same text is logged more than once.
     */
    private static long count(TestServer server, String text) {
        return server.host.log().stream().filter(line -> line.contains(text)).count();
    }

    @Test
    void theBundledModelIsImportedUnderItsNameAndFollowsTheCreatureToItsDeath() throws Exception {
        try (TestServer server = new TestServer("BetterModel").config("model.name", "blimp").start()) {
            assertTrue(server.logged("[BetterModel] Resource pack description: PhantomCreeper models"));
            assertTrue(server.logged("[BetterModel] Imported model blimp: bones [body]"));
            assertTrue(server.logged("[PhantomCreeper] Model blimp is loaded in BetterModel"));
            Player steve = server.join("Steve");
            server.console("phantomcreeper spawn Steve");
            Creeper creeper = creature(server);
            // Every tracker log line starts with the model name, entity type and creature UUID.
            String tracker = "blimp on CREEPER " + creeper.getUniqueId() + ": ";
            assertTrue(server.logged(tracker + "scale 1.25"));
            assertTrue(server.logged(tracker + "animation flap started (loop, 1.0 s)"));
            assertTrue(server.console("phantomcreeper info").contains("model: loaded (BetterModel)"));
            assertTrue(server.console("phantomcreeper info").contains("hitboxes: 1"));

            creeper.damage(1, steve);
            assertTrue(server.logged(tracker + "damage tint"));
            // The lethal hit closes the live tracker, and a death model is shown to Steve playing
            // death once for 1.0 s.
            creeper.damage(100, steve);
            assertTrue(server.logged(tracker + "closed"));
            assertTrue(server.logged(": shown to Steve"));
            assertTrue(server.logged(": animation death started (once, 1.0 s)"));
            // After 19 ticks only the live tracker has closed; the 20th tick closes the death
            // model, matching 1.0 s at 20 ticks a second.
            server.tick(19);
            assertEquals(1, count(server, ": closed"));
            server.tick(1);
            assertEquals(2, count(server, ": closed"));
        }
    }

    @Test
    void aCreatureSpawnedBeforeTheImportShowsItsCarrierUntilTheModelArrives() throws Exception {
        try (TestServer server = new TestServer("BetterModel").config().start()) {
            PluginManager plugins = server.host.getPluginManager();
            Plugin betterModel = plugins.getPlugin("BetterModel");
            // Disabled before the spawn so no model exists when the creature appears.
            plugins.disablePlugin(betterModel);
            server.join("Steve");
            server.console("phantomcreeper spawn Steve");
            Creeper creeper = creature(server);
            assertFalse(creeper.isInvisible());
            assertTrue(server.console("phantomcreeper info").contains("model: waiting for import"));

            plugins.enablePlugin(betterModel);
            server.tick(2);
            // Two "loaded" lines in total, one from the start and one after re-enabling, after
            // which the carrier turns invisible.
            assertEquals(2, count(server, "[PhantomCreeper] Model phantom_creeper is loaded"));
            assertTrue(server.logged("on CREEPER " + creeper.getUniqueId() + ": animation flap started"));
            assertTrue(creeper.isInvisible());
        }
    }
}
