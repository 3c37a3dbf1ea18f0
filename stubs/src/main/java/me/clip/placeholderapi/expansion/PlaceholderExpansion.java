// Stand-in for PlaceholderAPI's PlaceholderExpansion: registered by identifier with the stand-in plug-in.
package me.clip.placeholderapi.expansion;

import org.bukkit.OfflinePlayer;

import standin.placeholderapi.PlaceholderApiPlugin;

public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    public abstract String onRequest(OfflinePlayer player, String params);

    public boolean register() {
        PlaceholderApiPlugin papi = PlaceholderApiPlugin.get();
        if (papi.expansions.putIfAbsent(getIdentifier(), this) != null) {
            return false;
        }
        papi.getLogger().info("Registered expansion " + getIdentifier() + " " + getVersion() + " by " + getAuthor());
        return true;
    }

    public void unregister() {
        PlaceholderApiPlugin papi = PlaceholderApiPlugin.get();
        if (papi.expansions.remove(getIdentifier(), this)) {
            papi.getLogger().info("Unregistered expansion " + getIdentifier());
        }
    }
}
