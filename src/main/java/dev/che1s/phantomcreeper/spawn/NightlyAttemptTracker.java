/*
 * Remembers, per player, which natural spawn attempts were used for the current world and day.
 * There is one record per player, so moving to another world or reaching a new day starts both
 * flags over. A ConcurrentHashMap holds the records, so reads and marks from different player
 * threads update it atomically.
 */
package dev.che1s.phantomcreeper.spawn;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class NightlyAttemptTracker {
  private final Map<UUID, State> states = new ConcurrentHashMap<>();

  /**
   * Atomically replaces a stale record (other day or world) with a fresh one and returns whichever
   * record is current.
   */
  State state(UUID playerId, UUID worldId, long day) {
    return states.compute(
        playerId,
        (ignored, existing) ->
            existing == null || existing.day() != day || !existing.worldId().equals(worldId)
                ? new State(worldId, day, false, false)
                : existing);
  }

  void markDifficulty(UUID playerId, State state) {
    states.compute(
        playerId,
        (ignored, existing) -> currentState(existing, state).withDifficultyAttempted());
  }

  void markThreshold(UUID playerId, State state) {
    states.compute(
        playerId,
        (ignored, existing) -> currentState(existing, state).withThresholdAttempted());
  }

  void retainPlayers(Set<UUID> onlinePlayers) {
    states.keySet().removeIf(playerId -> !onlinePlayers.contains(playerId));
  }

  /**
   * When the stored record still matches the candidate's world and day, the new flag is added to
   * it, so a flag set by the other mark is kept. Otherwise the candidate replaces it.
   */
  private static State currentState(State existing, State candidate) {
    return existing == null || existing.day() != candidate.day()
            || !existing.worldId().equals(candidate.worldId())
        ? candidate
        : existing;
  }

  record State(
      UUID worldId, long day, boolean difficultyAttempted, boolean thresholdAttempted) {
    State withDifficultyAttempted() {
      return new State(worldId, day, true, thresholdAttempted);
    }

    State withThresholdAttempted() {
      return new State(worldId, day, difficultyAttempted, true);
    }
  }
}
