// Stand-in for BetterModel's API: wraps Bukkit entities, locations and players for the renderer.
package kr.toxicity.model.api.bukkit.platform;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public final class BukkitAdapter {
    public record PlatformEntity(Entity entity) {
    }

    public record PlatformLocation(Location location) {
    }

    public record PlatformPlayer(Player player) {
    }

    public static PlatformEntity adapt(Entity entity) {
        return new PlatformEntity(entity);
    }

    public static PlatformLocation adapt(Location location) {
        return new PlatformLocation(location);
    }

    public static PlatformPlayer adapt(Player player) {
        return new PlatformPlayer(player);
    }
}
