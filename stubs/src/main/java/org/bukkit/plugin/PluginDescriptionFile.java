// Stand-in for Paper's API: a plug-in's plugin.yml (name, main, version, softdepend, commands, permissions).
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile implements PluginMeta {
    private final String name;
    private final String version;
    private final String main;
    private final List<String> softDepend;
    private final Map<String, Map<String, Object>> commands;
    private final Map<String, Map<String, Object>> permissions;

    public PluginDescriptionFile(String name, String version, String main) {
        this(name, version, main, List.of(), Map.of(), Map.of());
    }

    private PluginDescriptionFile(String name, String version, String main, List<String> softDepend,
                                  Map<String, Map<String, Object>> commands, Map<String, Map<String, Object>> permissions) {
        this.name = name;
        this.version = version;
        this.main = main;
        this.softDepend = softDepend;
        this.commands = commands;
        this.permissions = permissions;
    }

    @SuppressWarnings("unchecked")
    public static PluginDescriptionFile read(InputStream stream) {
        Map<String, Object> yaml = new Yaml().load(stream);
        // A missing name, version or main becomes the string "null" here; Bukkit rejects such a
        // file with InvalidDescriptionException.
        return new PluginDescriptionFile(String.valueOf(yaml.get("name")), String.valueOf(yaml.get("version")),
                String.valueOf(yaml.get("main")), (List<String>) yaml.getOrDefault("softdepend", List.of()),
                (Map<String, Map<String, Object>>) yaml.getOrDefault("commands", Map.of()),
                (Map<String, Map<String, Object>>) yaml.getOrDefault("permissions", Map.of()));
    }

    public String getName() {
        return name;
    }

    @Override
    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public List<String> getSoftDepend() {
        return softDepend;
    }

    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    public Map<String, Map<String, Object>> getPermissions() {
        return permissions;
    }
}
