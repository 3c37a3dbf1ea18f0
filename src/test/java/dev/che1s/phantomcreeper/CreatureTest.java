/*
 * Drives the creature through a test server: a console command spawns it at a joined player, the
 * world is ticked, and the checks cover its flight, fire immunity, explosion and damage falloff,
 * death by a player, removal on chunk unload, and the kill and death counts reported by the stats
 * command and after a restart. Each test opens its own server in try-with-resources, so the server
 * is stopped and its folder deleted even when an assertion fails. untilGone is the shared way to
 * run a creature to its end.
 */
package dev.che1s.phantomcreeper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Jobs 11-14 and 16: the creature's flight, fuse, explosion, death, unload and the stats it leaves. */
class CreatureTest {
    /**
     * Every plug-in message the tests compare begins with this prefix, so the expected strings are
     * built from it.
     */
    private static final String PREFIX = "[PhantomCreeper] ";

    /** Ticks until the creature is gone and returns where it last was. */
    private static Location untilGone(TestServer server, Creeper creeper) {
        Location last = creeper.getLocation();
        for (int tick = 0; tick < 600 && creeper.isValid(); tick++) {
            last = creeper.getLocation();
            server.tick(1);
        }
        assertFalse(creeper.isValid());
        return last;
    }

    @Test
    void creatureFliesAtItsTargetNeverBurnsThenPrimesAndExplodes() throws Exception {
        try (TestServer server = new TestServer("BetterModel").config().start()) {
            Player steve = server.join("Steve");
            server.console("phantomcreeper spawn Steve");
            Creeper creeper = server.creepers().getFirst();
            // Distance at spawn. After 20 ticks it must have shrunk by more than 3 blocks.
            double start = creeper.getLocation().distance(steve.getLocation());
            // Sets the creature alight. Twenty ticks later its fire ticks must be back at zero.
            creeper.setFireTicks(100);
            server.tick(20);
            assertEquals(0, creeper.getFireTicks());
            assertTrue(creeper.getLocation().distance(steve.getLocation()) < start - 3);
            untilGone(server, creeper);
            assertTrue(server.logged("[Server] Explosion"));
            assertTrue(steve.getHealth() < 20);
            // An exploded creature no longer counts toward the alive total.
            assertTrue(server.console("phantomcreeper info").startsWith(PREFIX + "Alive: 0;"));
        }
    }

    @Test
    void explosionDealsConfiguredDamageWithFalloffAndAKillCountsAsADeath() throws Exception {
        try (TestServer server = new TestServer("BetterModel").config().start()) {
            Player steve = server.join("Steve");
            server.console("phantomcreeper spawn Steve");
            // Raises the last position by one block to get the centre that the expected damage is
            // measured from.
            Location center = untilGone(server, server.creepers().getFirst()).add(0, 1, 0);
            // Damage falls off linearly from 20 at the centre to 0 at 6 blocks. For example, a
            // player 3 blocks away takes 20 * (1 - 3/6) = 10 and is left at 10 health.
            double expected = 20.0 * (1 - steve.getLocation().distance(center) / 6.0);
            assertEquals(20.0 - expected, steve.getHealth(), 0.001);

            // A damage of 100 is more than a full 20 health, so the second blast must kill Steve
            // and count as one death with no kills.
            server.config("combat.explosion.damage", 100.0);
            server.console("phantomcreeper reload");
            steve.setHealth(20);
            server.console("phantomcreeper spawn Steve");
            untilGone(server, server.creepers().getFirst());
            assertTrue(server.logged("[Server] Steve died"));
            assertEquals(List.of(PREFIX + "Phantom creepers killed: 0; killed by them: 1"), server.command(steve, "phantomcreeper stats"));
        }
    }

    @Test
    void creatureKilledByAPlayerDropsItsLootAndCountsAKill() throws Exception {
        try (TestServer server = new TestServer("BetterModel").config().start()) {
            Player steve = server.join("Steve");
            server.console("phantomcreeper spawn Steve");
            Creeper creeper = server.creepers().getFirst();
            // One hit of 100 from Steve kills the creature at once, so it is invalid without any
            // ticks.
            creeper.damage(100, steve);
            assertFalse(creeper.isValid());
            assertTrue(server.logged("died, killed by Steve, drops [2x PHANTOM_MEMBRANE, 2x GUNPOWDER], experience 20"));
            assertEquals(List.of(PREFIX + "Phantom creepers killed: 1; killed by them: 0"), server.command(steve, "phantomcreeper stats"));
            assertTrue(server.console("phantomcreeper info").startsWith(PREFIX + "Alive: 0;"));
        }
    }

    @Test
    void chunkUnloadRemovesTheCreaturesInIt() throws Exception {
        try (TestServer server = new TestServer("BetterModel").config().start()) {
            Player steve = server.join("Steve");
            // The creature is spawned at 1000,1000 and Steve then moves to 9000,9000. Its chunk is
            // left with no player near and must unload within 25 ticks.
            steve.teleport(new Location(steve.getWorld(), 1000, 64, 1000));
            server.console("phantomcreeper spawn Steve");
            steve.teleport(new Location(steve.getWorld(), 9000, 64, 9000));
            server.tick(25);
            assertEquals(List.of(), server.creepers());
            assertTrue(server.console("phantomcreeper info").startsWith(PREFIX + "Alive: 0;"));
        }
    }

    @Test
    void killsAndDeathsAreReadBackAfterARestart() throws Exception {
        // Damage is set to 100 from the start so the second creature kills Steve, giving one kill
        // and one death to read back.
        try (TestServer server = new TestServer("BetterModel").config("combat.explosion.damage", 100.0).start()) {
            Player steve = server.join("Steve");
            server.console("phantomcreeper spawn Steve");
            server.creepers().getFirst().damage(100, steve);
            server.console("phantomcreeper spawn Steve");
            untilGone(server, server.creepers().getFirst());
            // Stopping writes the stats, and a new host then starts on the same folder. The old
            // Player object belongs to the stopped host, so Steve joins again.
            server.restart();
            steve = server.join("Steve");
            assertEquals(List.of(PREFIX + "Phantom creepers killed: 1; killed by them: 1"), server.command(steve, "phantomcreeper stats"));
        }
    }
}
