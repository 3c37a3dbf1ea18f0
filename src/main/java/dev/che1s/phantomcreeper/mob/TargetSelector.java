/*
 * Picks the player a creeper carrier targets. resolve keeps a stored target only while it stays
 * online, in the carrier's world, valid and within the lose range. find scans the carrier's world
 * for the closest valid player inside the acquire range.
 */
package dev.che1s.phantomcreeper.mob;

import dev.che1s.phantomcreeper.config.PluginSettings;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Player;

/** Revalidates stored targets, acquires nearby players and applies target visibility filters. */
final class TargetSelector {
    private final Creeper entity;

    TargetSelector(Creeper entity) { this.entity = entity; }

    Player resolve(UUID playerId, PluginSettings current) {
        if (playerId == null) return null;
        Player player = Bukkit.getPlayer(playerId);
        if (player == null || !player.isOnline() || !player.getWorld().equals(entity.getWorld())) return null;
        if (!valid(player, current)) return null;
        double loseRange = current.targeting().loseRange();
        // The check uses squared distances: a lose range of 16 is compared against 256.
        return player.getLocation().distanceSquared(entity.getLocation()) > loseRange * loseRange ? null : player;
    }

    Player find(PluginSettings current) {
        Player best = null;
        // Starting from the squared acquire range means only players strictly inside it qualify;
        // each closer match then shrinks the bound.
        double bestDistance = current.targeting().acquireRange() * current.targeting().acquireRange();
        for (var player : entity.getWorld().getPlayers()) {
            double distance = player.getLocation().distanceSquared(entity.getLocation());
            // The cheap distance test runs first, so the validity and line-of-sight checks run
            // only for players closer than the current best.
            if (distance >= bestDistance || !valid(player, current)) continue;
            bestDistance = distance;
            best = player;
        }
        return best;
    }

    private boolean valid(Player player, PluginSettings current) {
        if (player.isDead() || player.isInvulnerable()) return false;
        GameMode mode = player.getGameMode();
        if (current.targeting().ignoreCreative() && mode == GameMode.CREATIVE) return false;
        if (current.targeting().ignoreSpectator() && mode == GameMode.SPECTATOR) return false;
        // Line of sight is only checked when the setting requires it.
        return !current.targeting().requireLineOfSight() || entity.hasLineOfSight(player);
    }
}
