/*
 * Checks the ModelEngine backend on a started TestServer. The bundled blueprint is copied byte for
 * byte into ModelEngine's blueprints folder and loaded on the next tick. A spawned creature gets a
 * modeled entity whose base wraps the creature and follows its x and z. A hit is checked through a
 * MONITOR listener, and a lethal hit destroys the model, counts a kill and starts a death model
 * that is destroyed 20 ticks later.
 */
package dev.che1s.phantomcreeper.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ticxo.modelengine.api.model.ModeledEntity;

import dev.che1s.phantomcreeper.TestServer;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Creeper;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.junit.jupiter.api.Test;

import standin.modelengine.ModelEnginePlugin;

class ModelEngineBackendTest {

    @Test
    void theBlueprintIsInstalledAndHitsOnTheModelReachTheCarrierUntilTheDeathModelIsGone() throws Exception {
        try (TestServer server = new TestServer("ModelEngine").config().start()) {
            byte[] bundled;
            // The resource packed with the plug-in, read so the installed copy can be compared
            // with it exactly.
            try (var stream = getClass().getResourceAsStream("/models/modelengine/phantom_creeper.bbmodel")) {
                bundled = stream.readAllBytes();
            }
            assertArrayEquals(bundled, Files.readAllBytes(
                    server.root.resolve("plugins/ModelEngine/blueprints/phantom_creeper.bbmodel")));
            // The re-import is only logged after a tick, so the asserts below must follow it.
            server.tick(1);
            assertTrue(server.logged("[ModelEngine] Re-imported 1 blueprint(s): [phantom_creeper]"));
            assertTrue(server.logged("[PhantomCreeper] Model phantom_creeper is loaded in ModelEngine"));

            Player steve = server.join("Steve");
            server.console("phantomcreeper spawn Steve");
            Creeper creeper = server.creepers().getFirst();
            List<ModeledEntity> modeled = ModelEnginePlugin.get().modeledEntities;
            ModeledEntity model = modeled.getFirst();
            assertInstanceOf(ModelEngineAttachment.CarrierDummy.class, model.getBase());
            assertSame(creeper, model.getBase().getOriginal());
            server.tick(5);
            assertEquals(creeper.getLocation().getX(), model.getBase().getLocation().getX(), 1E-9);
            assertEquals(creeper.getLocation().getZ(), model.getBase().getLocation().getZ(), 1E-9);

            // A MONITOR listener sees each damage event last and records whether it ended
            // cancelled.
            List<Boolean> cancelled = new ArrayList<>();
            server.host.getPluginManager().registerEvents(new Listener() {
                @EventHandler(priority = EventPriority.MONITOR)
                public void onHit(EntityDamageByEntityEvent event) {
                    cancelled.add(event.isCancelled());
                }
            }, server.plugin);
            creeper.damage(5, steve);
            // One hit yields two damage events, the first left uncancelled and the second
            // cancelled, and leaves the carrier at 19 health.
            assertEquals(List.of(false, true), cancelled);
            assertEquals(19, creeper.getHealth(), 1E-9);
            creeper.damage(100, steve);
            assertTrue(creeper.isDead());
            assertTrue(model.isDestroyed());
            assertTrue(String.join("", server.command(steve, "phantomcreeper stats")).contains("killed: 1"));

            // The destroyed model is no longer first, so this entry is the death model started by
            // the kill.
            ModeledEntity death = modeled.getFirst();
            assertTrue(server.logged("[ModelEngine] Animation death started on phantom_creeper (once, 1.0 s"));
            // Not destroyed after 19 ticks but destroyed on the 20th, matching the 1.0 s death
            // animation.
            server.tick(19);
            assertFalse(death.isDestroyed());
            server.tick(1);
            assertTrue(death.isDestroyed());
        }
    }
}
