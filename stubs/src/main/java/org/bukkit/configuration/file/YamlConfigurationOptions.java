// Stand-in for Paper's API: the save options of a YamlConfiguration, as bStats sets them.
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {
    private final YamlConfiguration config;
    boolean copyDefaults;

    YamlConfigurationOptions(YamlConfiguration config) {
        this.config = config;
    }

    public YamlConfigurationOptions copyDefaults(boolean copyDefaults) {
        this.copyDefaults = copyDefaults;
        return this;
    }

    public YamlConfigurationOptions header(String header) {
        config.header = header;
        return this;
    }
}
