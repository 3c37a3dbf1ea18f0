/*
 * Checks the nightly natural-spawn rules. NightlyAttemptTracker is driven directly to show that
 * attempts are kept per player, world and day. The night window and per-difficulty chances run on
 * a started server with one player, where the threshold spawn is turned off and the check runs
 * every tick. Each case sets the time of day and counts the creepers the next checks add.
 */
package dev.che1s.phantomcreeper.spawn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import dev.che1s.phantomcreeper.TestServer;

import java.util.Arrays;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import org.bukkit.Difficulty;
import org.bukkit.World;
import org.junit.jupiter.api.Test;

class SpawnRulesTest {
    /** Moves the world to the next given time of day and returns how many creatures the next checks spawn. */
    private static int spawnsAt(TestServer server, long time) {
        // Counts creepers before and after three ticks; with the check interval at 1, each tick
        // runs a check.
        int before = server.creepers().size();
        server.host.getWorlds().getFirst().setTime(time);
        server.tick(3);
        return server.creepers().size() - before;
    }

    /** A started server with one player, checks every tick, only the difficulty roll, and the given settings. */
    private static TestServer night(Object... settings) throws Exception {
        // The fixed settings come first, so a caller's settings are applied after them.
        Object[] all = Stream.concat(Stream.of("natural-spawn.check-interval-ticks", 1,
                "natural-spawn.phantom-threshold-spawn.enabled", false), Arrays.stream(settings)).toArray();
        TestServer server = new TestServer("BetterModel").config(all).start();
        server.join("Steve");
        return server;
    }

    @Test
    void attemptsAreKeptPerPlayerForOneWorldAndDay() {
        NightlyAttemptTracker tracker = new NightlyAttemptTracker();
        UUID steve = UUID.randomUUID();
        UUID alex = UUID.randomUUID();
        UUID world = UUID.randomUUID();
        UUID nether = UUID.randomUUID();
        // Steve has both attempts marked and Alex only the difficulty one, all in one world on day
        // 4. A new day or another world gives Steve a fresh state with nothing attempted.
        tracker.markDifficulty(steve, tracker.state(steve, world, 4));
        tracker.markThreshold(steve, tracker.state(steve, world, 4));
        tracker.markDifficulty(alex, tracker.state(alex, world, 4));
        // The expected State holds world, day, difficulty-attempted and threshold-attempted, in
        // that order.
        assertEquals(new NightlyAttemptTracker.State(world, 4, true, true), tracker.state(steve, world, 4));
        assertFalse(tracker.state(steve, world, 5).difficultyAttempted());
        tracker.markDifficulty(steve, tracker.state(steve, world, 5));
        assertFalse(tracker.state(steve, nether, 5).difficultyAttempted());
        // retainPlayers drops everyone not in the set, so Alex's day-4 mark is gone.
        tracker.retainPlayers(Set.of(steve));
        assertFalse(tracker.state(alex, world, 4).difficultyAttempted());
    }

    @Test
    void nightWindowWrapsPastMidnight() throws Exception {
        // A window from 23000 to 1000 wraps past midnight. Times 1500 and 12000 fall outside it
        // and spawn nothing, while 23500 and 500 fall inside and spawn one each.
        try (TestServer server = night("natural-spawn.night-start-time", 23000, "natural-spawn.night-end-time", 1000,
                "natural-spawn.nightly-difficulty-spawn.chances.normal", 1.0)) {
            assertEquals(0, spawnsAt(server, 1500));
            assertEquals(0, spawnsAt(server, 12000));
            assertEquals(1, spawnsAt(server, 23500));
            assertEquals(1, spawnsAt(server, 500));
        }
    }

    @Test
    void eachDifficultyRollsWithItsOwnChance() throws Exception {
        try (TestServer server = night("natural-spawn.nightly-difficulty-spawn.chances.easy", 1.0,
                "natural-spawn.nightly-difficulty-spawn.chances.normal", 0.0,
                "natural-spawn.nightly-difficulty-spawn.chances.hard", 0.0)) {
            World world = server.host.getWorlds().getFirst();
            for (Difficulty difficulty : Difficulty.values()) {
                world.setDifficulty(difficulty);
                // Only EASY has chance 1.0, so only it spawns; the difficulty name labels any
                // failing pass.
                assertEquals(difficulty == Difficulty.EASY ? 1 : 0, spawnsAt(server, 14000), difficulty.name());
            }
        }
    }
}
