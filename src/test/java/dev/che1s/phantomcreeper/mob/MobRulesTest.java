/*
 * Checks the creature's rules. SpawnQuota, FuseController and TargetSelector are built directly,
 * while separation, explosion deaths and the fuse radius run on a started TestServer. Those server
 * cases take the plug-in's own PhantomCreeperManager by reflection, so they share the state its
 * listeners change. Distances are traced from the spawn location, with players offset along x or
 * z.
 */
package dev.che1s.phantomcreeper.mob;

import static dev.che1s.phantomcreeper.mob.PhantomCreeperManager.SpawnSource.COMMAND;
import static dev.che1s.phantomcreeper.mob.PhantomCreeperManager.SpawnSource.NATURAL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.che1s.phantomcreeper.TestServer;
import dev.che1s.phantomcreeper.config.PluginSettings;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;

class MobRulesTest {
    /** The manager the running plug-in and its listener use. */
    private static PhantomCreeperManager manager(TestServer server) throws ReflectiveOperationException {
        // Reads the private field named "manager"; renaming that field breaks every test that
        // calls this helper.
        var field = server.plugin.getClass().getDeclaredField("manager");
        field.setAccessible(true);
        return (PhantomCreeperManager) field.get(server.plugin);
    }

    private static Player place(TestServer server, String name, Location at, double east, GameMode mode) {
        Player player = server.join(name);
        // Cloned so the caller's location is not shifted; the offset is along x only, so the
        // distance from the start point equals east.
        player.teleport(at.clone().add(east, 0, 0));
        player.setGameMode(mode);
        return player;
    }

    @Test
    void refusedNaturalReservationHandsBackItsSlotAndReleasesStopAtZero() {
        // Relies on two rules. A refused NATURAL reservation must not keep a slot, or the COMMAND
        // reservation right after it would be refused. Releases must stop at zero: if the two
        // surplus NATURAL releases drove a count negative, the later reservations would find spare
        // room and succeed.
        SpawnQuota quota = new SpawnQuota();
        assertFalse(quota.reserve(NATURAL, 1, 0));
        assertTrue(quota.reserve(COMMAND, 1, 0));
        assertFalse(quota.reserve(COMMAND, 1, 0));
        quota.release(COMMAND);
        quota.release(NATURAL);
        quota.release(NATURAL);
        assertTrue(quota.reserve(NATURAL, 1, 1));
        assertFalse(quota.reserve(NATURAL, 2, 1));
        assertFalse(quota.reserve(COMMAND, 1, 1));
    }

    @Test
    void fuseBurnsItsTicksAtLeastOneAndCancelClearsIt() {
        // A fuse started at 3 reports done on the third advance. A fuse started at 0 is still
        // active and fires on the first advance, so zero counts as one tick. cancel clears both
        // the active flag and the target id.
        FuseController fuse = new FuseController();
        Player target = new Player(new Location(null, 0, 0, 0), "Steve");
        fuse.start(target, 3);
        assertFalse(fuse.advance());
        assertFalse(fuse.advance());
        assertTrue(fuse.advance());
        fuse.start(target, 0);
        assertTrue(fuse.isActive());
        assertTrue(fuse.advance());
        fuse.start(target, 5);
        fuse.cancel();
        assertFalse(fuse.isActive());
        assertNull(fuse.targetId());
    }

    @Test
    void targetsAreTheNearestValidPlayerInsideAcquireRangeAndKeptToTheLoseRange() throws Exception {
        try (TestServer server = new TestServer("BetterModel").config().start()) {
            World world = server.host.getWorlds().getFirst();
            Location at = world.getSpawnLocation();
            TargetSelector selector = new TargetSelector(world.spawn(at, Creeper.class, creeper -> { }));
            PluginSettings settings = PluginSettings.load(server.plugin);
            Player creative = place(server, "Builder", at, 2, GameMode.CREATIVE);
            place(server, "Watcher", at, 3, GameMode.SPECTATOR);
            Player ghost = place(server, "Ghost", at, 4, GameMode.SURVIVAL);
            ghost.setInvulnerable(true);
            place(server, "Far", at, 48, GameMode.SURVIVAL);
            assertNull(selector.find(settings));
            Player steve = place(server, "Steve", at, 47.9, GameMode.SURVIVAL);
            assertEquals(steve, selector.find(settings));
            ghost.setInvulnerable(false);
            assertEquals(ghost, selector.find(settings));
            ghost.setHealth(0);
            assertEquals(steve, selector.find(settings));
            steve.teleport(at.clone().add(0, 0, 64));
            assertEquals(steve, selector.resolve(steve.getUniqueId(), settings));
            steve.teleport(at.clone().add(0, 0, 64.1));
            assertNull(selector.resolve(steve.getUniqueId(), settings));

            // The selector sees only the PluginSettings passed in. The setting is written,
            // reloadConfig makes the plug-in read it, and a fresh load carries it, after which
            // Builder at 2 is nearest.
            server.config("targeting.ignore-creative", false);
            server.plugin.reloadConfig();
            assertEquals(creative, selector.find(PluginSettings.load(server.plugin)));
        }
    }

    @Test
    void separationPushesAwayWeightedByNearnessAndSplitsCoincidentCarriers() throws Exception {
        try (TestServer server = new TestServer("BetterModel").config().start()) {
            PhantomCreeperManager manager = manager(server);
            Location base = server.host.getWorlds().getFirst().getSpawnLocation().add(0, 10, 0);
            var source = manager.spawnNow(base, null);
            manager.spawnNow(base.clone().add(1, 0, 0), null);
            manager.spawnNow(base.clone().add(0, 0, 5), null);
            Vector push = manager.separationVector(source, 4);
            assertEquals(-0.75, push.getX(), 1e-9);
            assertEquals(0.0, push.getY(), 1e-9);
            assertEquals(0.0, push.getZ(), 1e-9);
            manager.spawnNow(base.clone(), null);
            Vector split = manager.separationVector(source, 4).subtract(push);
            assertEquals(1.0, split.length(), 1e-9);
            assertEquals(0.0, split.getY(), 1e-9);
        }
    }

    @Test
    void explosionHitsCountAsDeathsOnceWithinHalfASecond() throws Exception {
        try (TestServer server = new TestServer("BetterModel").config().start()) {
            PhantomCreeperManager manager = manager(server);
            World world = server.host.getWorlds().getFirst();
            Player steve = server.join("Steve");
            var explosion = new PluginSettings.Explosion(false, 6, 1, true, false, false);
            Location center = steve.getLocation().add(3, 0, 0);
            Runnable blast = () -> world.createExplosion(center, 3, false, false, null);
            manager.withExplosionContext(explosion, center, blast);
            assertTrue(manager.consumeExplosionDeath(steve.getUniqueId()));
            assertFalse(manager.consumeExplosionDeath(steve.getUniqueId()));
            manager.withExplosionContext(explosion, center, () -> steve.damage(1));
            assertFalse(manager.consumeExplosionDeath(steve.getUniqueId()));
            manager.withExplosionContext(explosion, center, blast);
            Thread.sleep(600);
            assertFalse(manager.consumeExplosionDeath(steve.getUniqueId()));
        }
    }

    @Test
    void fuseRunsOnInsideTheCancelRadiusAndStopsBeyondIt() throws Exception {
        try (TestServer server = new TestServer("BetterModel").config("combat.fuse-ticks", 10).start()) {
            PhantomCreeperManager manager = manager(server);
            Player steve = server.join("Steve");
            Location at = steve.getLocation();
            var fled = manager.spawnNow(at.clone().add(1, 0, 0), steve.getUniqueId());
            server.tick(1);
            steve.teleport(at.clone().add(-10, 0, 0));
            server.tick(12);
            assertTrue(fled.entity().isValid());
            assertEquals(steve.getUniqueId(), fled.primaryTarget());
            // Removed so the first creature cannot explode or count during the second case.
            fled.removeWithModel();

            steve.teleport(at);
            var stayed = manager.spawnNow(at.clone().add(1, 0, 0), steve.getUniqueId());
            server.tick(1);
            steve.teleport(at.clone().add(-5, 0, 0));
            server.tick(12);
            assertFalse(stayed.entity().isValid());
            assertTrue(server.logged("Explosion"));
        }
    }
}
