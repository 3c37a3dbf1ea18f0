/*
 * Keeps per-player kill and death totals in memory and persists them to a SQLite table. The
 * constructor creates the table, loads every row into the cache and schedules flushDirty every
 * five seconds on one daemon writer thread. Increments update the cache and mark the player dirty.
 * Each flush then upserts those players' current totals in one transaction. close queues a final
 * flush and closes the connection on that same thread, so writerConnection is only used there.
 */
package dev.che1s.phantomcreeper.stats;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.entity.Player;

public final class StatsService implements AutoCloseable {
  /**
   * Writes absolute totals, not deltas, so writing the same row twice gives the same result. An
   * existing row with the same uuid is overwritten with the new values.
   */
  private static final String UPSERT_SQL =
      """
      INSERT INTO phantomcreeper_stats
          (player_uuid, player_name, kills, deaths, updated_at)
      VALUES (?, ?, ?, ?, ?)
      ON CONFLICT(player_uuid) DO UPDATE SET
          player_name = excluded.player_name,
          kills = excluded.kills,
          deaths = excluded.deaths,
          updated_at = excluded.updated_at
      """;

  private final String jdbcUrl;
  private final Consumer<Throwable> errorReporter;
  /**
   * In-memory totals that reads are served from, seeded by load.
   */
  private final Map<UUID, PlayerStats> cache = new ConcurrentHashMap<>();
  /**
   * Ids whose totals changed since their last successful flush.
   */
  private final Set<UUID> dirtyPlayers = ConcurrentHashMap.newKeySet();
  /**
   * A single thread runs every flush in order. Because it is a daemon, it does not keep the JVM
   * alive.
   */
  private final ScheduledExecutorService writer =
      Executors.newSingleThreadScheduledExecutor(
          runnable -> {
            Thread thread = new Thread(runnable, "PhantomCreeper-SQLite");
            thread.setDaemon(true);
            return thread;
          });
  /**
   * Opened lazily and reused across flushes, and touched only on the writer thread.
   */
  private Connection writerConnection;

  public StatsService(Path databaseFile, Consumer<Throwable> errorReporter) {
    this.jdbcUrl = "jdbc:sqlite:" + databaseFile.toAbsolutePath();
    this.errorReporter = errorReporter;
    try {
      Class.forName("org.sqlite.JDBC");
      initialize();
      load();
      writer.scheduleWithFixedDelay(this::flushDirty, 5, 5, TimeUnit.SECONDS);
    } catch (Exception exception) {
      writer.shutdownNow();
      throw new IllegalStateException(exception);
    }
  }

  public PlayerStats get(UUID playerId) {
    // Unknown players get a zero record with an empty name, and that record is not cached.
    return cache.getOrDefault(playerId, new PlayerStats(playerId, "", 0, 0));
  }

  public void incrementKills(Player player) {
    incrementKills(player.getUniqueId(), player.getName());
  }

  public void incrementDeaths(Player player) {
    incrementDeaths(player.getUniqueId(), player.getName());
  }

  public void incrementKills(UUID playerId, String playerName) {
    update(playerId, playerName, true);
  }

  public void incrementDeaths(UUID playerId, String playerName) {
    update(playerId, playerName, false);
  }

  /**
   * compute makes the read-modify-write atomic per player, and the stored name is refreshed on
   * every increment. For example, 3 kills and 1 death plus a kill becomes 4 and 1.
   */
  private void update(UUID playerId, String playerName, boolean kill) {
    cache.compute(
        playerId,
        (ignored, existing) -> {
          PlayerStats stats =
              existing == null ? new PlayerStats(playerId, playerName, 0, 0) : existing;
          return new PlayerStats(
              playerId,
              playerName,
              stats.kills() + (kill ? 1 : 0),
              stats.deaths() + (kill ? 0 : 1));
        });
    // The id is added after the cache change, so any flush that sees it also reads the new totals.
    dirtyPlayers.add(playerId);
  }

  private void initialize() throws SQLException {
    try (Connection connection = connect();
        Statement statement = connection.createStatement()) {
      // WAL mode is stored in the database file, but busy_timeout (5000 ms of waiting on a locked
      // database) applies per connection, so writerConnection sets it again.
      statement.execute("PRAGMA journal_mode=WAL");
      statement.execute("PRAGMA busy_timeout=5000");
      statement.execute(
          """
          CREATE TABLE IF NOT EXISTS phantomcreeper_stats (
              player_uuid TEXT PRIMARY KEY NOT NULL,
              player_name TEXT NOT NULL,
              kills INTEGER NOT NULL DEFAULT 0,
              deaths INTEGER NOT NULL DEFAULT 0,
              updated_at INTEGER NOT NULL
          )
          """);
    }
  }

  private void load() throws SQLException {
    try (Connection connection = connect();
        Statement statement = connection.createStatement();
        ResultSet result =
            statement.executeQuery(
                """
                SELECT player_uuid, player_name, kills, deaths
                FROM phantomcreeper_stats
                """)) {
      while (result.next()) {
        UUID playerId = UUID.fromString(result.getString("player_uuid"));
        cache.put(
            playerId,
            new PlayerStats(
                playerId,
                result.getString("player_name"),
                result.getLong("kills"),
                result.getLong("deaths")));
      }
    }
  }

  private void flushDirty() {
    Set<UUID> batch = Set.copyOf(dirtyPlayers);
    if (batch.isEmpty()) return;
    // Only the snapshotted ids are removed. An increment arriving after the snapshot adds its id
    // back, and the next run flushes it.
    dirtyPlayers.removeAll(batch);
    Connection connection = null;

    try {
      connection = writerConnection();
      // Auto-commit is off so the whole batch commits or rolls back together.
      connection.setAutoCommit(false);
      try (PreparedStatement statement = connection.prepareStatement(UPSERT_SQL)) {
        // One timestamp is shared by every row in the batch.
        long now = System.currentTimeMillis();
        for (UUID playerId : batch) {
          PlayerStats stats = cache.get(playerId);
          if (stats == null) continue;
          statement.setString(1, stats.playerId().toString());
          statement.setString(2, stats.playerName());
          statement.setLong(3, stats.kills());
          statement.setLong(4, stats.deaths());
          statement.setLong(5, now);
          statement.addBatch();
        }
        statement.executeBatch();
      }
      connection.commit();
    } catch (SQLException exception) {
      // The ids are put back so the next scheduled run retries them. The error is reported rather
      // than thrown.
      dirtyPlayers.addAll(batch);
      if (connection != null) {
        try {
          connection.rollback();
        } catch (SQLException rollbackFailure) {
          exception.addSuppressed(rollbackFailure);
        }
      }
      errorReporter.accept(exception);
    }
  }

  private Connection writerConnection() throws SQLException {
    // Opens a connection when none exists yet or the previous one was closed.
    if (writerConnection == null || writerConnection.isClosed()) {
      writerConnection = connect();
      try (Statement statement = writerConnection.createStatement()) {
        statement.execute("PRAGMA journal_mode=WAL");
        statement.execute("PRAGMA busy_timeout=5000");
      }
    }
    return writerConnection;
  }

  private Connection connect() throws SQLException {
    return DriverManager.getConnection(jdbcUrl);
  }

  @Override
  public void close() {
    // Queued on the writer thread, so the final flush runs after any flush already in progress and
    // uses the connection on its own thread.
    writer.execute(() -> {
      flushDirty();
      if (writerConnection != null) {
        try {
          writerConnection.close();
        } catch (SQLException exception) {
          errorReporter.accept(exception);
        } finally {
          writerConnection = null;
        }
      }
    });
    writer.shutdown();
    try {
      // shutdown lets the queued task run. If it does not finish within five seconds, the executor
      // is forced down.
      if (!writer.awaitTermination(5, TimeUnit.SECONDS)) writer.shutdownNow();
    } catch (InterruptedException exception) {
      // Restores the interrupt flag before forcing shutdown.
      Thread.currentThread().interrupt();
      writer.shutdownNow();
    }
  }

  public record PlayerStats(UUID playerId, String playerName, long kills, long deaths) {}
}
