/*
 * Shows that a scheduled stats write that fails is kept and stored later. The table is renamed
 * away under the service so the write fails, then restored. After close, a reopened service must
 * read both counts, and exactly one error must have been reported.
 */
package dev.che1s.phantomcreeper.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class StatsServiceTest {
    @Test
    void aFailedScheduledWriteIsKeptForTheNextOneAndReadBackOnOpen() throws Exception {
        Path database = Files.createTempDirectory("phantomcreeper-stats").resolve("stats.db");
        List<Throwable> errors = new CopyOnWriteArrayList<>();
        UUID steve = UUID.randomUUID();
        StatsService stats = new StatsService(database, errors::add);
        try (var connection = DriverManager.getConnection("jdbc:sqlite:" + database);
             var statement = connection.createStatement()) {
            // With the table renamed away, the service's next write to phantomcreeper_stats fails.
            statement.execute("ALTER TABLE phantomcreeper_stats RENAME TO moved_away");
            stats.incrementKills(steve, "Steve");
            stats.incrementDeaths(steve, "Steve");
            // Polls for up to 80 × 100 ms, about 8 s, and stops as soon as an error is reported.
            for (int i = 0; i < 80 && errors.isEmpty(); i++) Thread.sleep(100);
            assertFalse(errors.isEmpty(), "the scheduled write ran and failed");
            statement.execute("ALTER TABLE moved_away RENAME TO phantomcreeper_stats");
        }
        // The pending counts must still be written here or by the reopen, once the table is back.
        stats.close();
        StatsService reopened = new StatsService(database, errors::add);
        assertEquals(new StatsService.PlayerStats(steve, "Steve", 1, 1), reopened.get(steve));
        reopened.close();
        // One error in all: the later write succeeded, and both increments failed as a single
        // reported write.
        assertEquals(1, errors.size());
    }
}
