/*
 * Shows that the PlaceholderAPI expansion is registered under the plug-in's version and answers
 * with the player's stats. One spawned creature is killed by Steve, after which kills reads 1 and
 * deaths 0. An unknown placeholder is left as written, and after the host stops every placeholder
 * stays unresolved.
 */
package dev.che1s.phantomcreeper.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.che1s.phantomcreeper.TestServer;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.entity.Creeper;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class PlaceholderJobTest {

    @Test
    void placeholdersGiveThePlayersStatsUntilThePluginStops() throws Exception {
        try (TestServer server = new TestServer("BetterModel", "PlaceholderAPI").config().start()) {
            assertTrue(server.logged("[PlaceholderAPI] Registered expansion phantomcreeper "
                    + server.plugin.getPluginMeta().getVersion()));
            Player steve = server.join("Steve");
            server.console("phantomcreeper spawn Steve");
            // Damage of 100 kills the creature and credits Steve with one kill.
            server.host.getWorlds().getFirst().getEntities().stream().filter(Creeper.class::isInstance)
                    .map(Creeper.class::cast).findFirst().orElseThrow().damage(100, steve);

            String text = "kills=%phantomcreeper_kills% deaths=%phantomcreeper_deaths% %phantomcreeper_x%";
            assertEquals("kills=1 deaths=0 %phantomcreeper_x%", PlaceholderAPI.setPlaceholders(steve, text));
            server.host.stop();
            // After stop the expansion no longer answers, so the text comes back unchanged.
            assertEquals(text, PlaceholderAPI.setPlaceholders(steve, text));
        }
    }
}
