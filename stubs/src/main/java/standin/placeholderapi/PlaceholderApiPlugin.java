// Stand-in for the PlaceholderAPI plug-in: holds the registered expansions by identifier.
package standin.placeholderapi;

import java.util.HashMap;
import java.util.Map;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class PlaceholderApiPlugin extends JavaPlugin {

    public final Map<String, PlaceholderExpansion> expansions = new HashMap<>();

    public static PlaceholderApiPlugin get() {
        return (PlaceholderApiPlugin) Bukkit.getPluginManager().getPlugin("PlaceholderAPI");
    }
}
