/*
 * Serves each player's kill and death counts from StatsService as PlaceholderAPI placeholders
 * under the phantomcreeper identifier. onRequest looks up the player's stats, lowercases the
 * parameter and returns the matching count as text.
 */
package dev.che1s.phantomcreeper.stats;

import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

/**
 * Read-only PlaceholderAPI expansion.
 */
public final class PhantomCreeperExpansion extends PlaceholderExpansion {

    private final JavaPlugin plugin;
    private final StatsService stats;

    public PhantomCreeperExpansion(JavaPlugin plugin, StatsService stats) {
        this.plugin = plugin;
        this.stats = stats;
    }

    @Override
    public @NotNull String getIdentifier() {
        return "phantomcreeper";
    }

    @Override
    public @NotNull String getAuthor() {
        return "example-author";
    }

    @Override
    public @NotNull String getVersion() {
        // The reported version is read from the plugin's metadata, so it follows the plugin's own
        // version.
        return this.plugin.getPluginMeta().getVersion();
    }

    @Override
    public boolean persist() {
        // Returning true keeps PlaceholderAPI from unregistering this expansion when
        // PlaceholderAPI reloads.
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, @NotNull String params) {
        // A request with no player answers "0" instead of failing on the stats lookup.
        if (player == null) {
            return "0";
        }

        StatsService.PlayerStats value = this.stats.get(player.getUniqueId());

        // Locale.ROOT makes "KILLS" match "kills" on any server locale, and an unknown parameter
        // returns null so PlaceholderAPI treats it as unrecognised.
        return switch (params.toLowerCase(Locale.ROOT)) {
            case "kills" -> Long.toString(value.kills());
            case "deaths" -> Long.toString(value.deaths());
            default -> null;
        };
    }
}
