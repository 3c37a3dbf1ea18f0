// Stand-in for Paper's server: loads and enables plug-ins, ticks the world, runs commands; the example server and tests drive it.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loads plug-ins from a jar, from the classpath or as named instances. It enables them in
 * soft-depend order and sends command lines and tab completion to the enabled plug-ins' commands.
 * stop disables them in reverse enable order.
 */
public class Host extends Server {
    private final File root;
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final List<Plugin> enabledOrder = new ArrayList<>();

    public Host(File root) {
        this.root = root;
        Bukkit.setServer(this);
        worlds.add(new World("world"));
    }

    public void addStandIn(String name, JavaPlugin plugin) {
        add(plugin, new PluginDescriptionFile(name, "stand-in", plugin.getClass().getName()));
    }

    public JavaPlugin loadJar(File jar) {
        try {
            URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, Host.class.getClassLoader());
            try (InputStream stream = loader.findResource("plugin.yml").openStream()) {
                return load(PluginDescriptionFile.read(stream), loader);
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public JavaPlugin loadFromClasspath() {
        try (InputStream stream = Host.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            return load(PluginDescriptionFile.read(stream), Host.class.getClassLoader());
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    private JavaPlugin load(PluginDescriptionFile description, ClassLoader loader) {
        try {
            JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getConstructor().newInstance();
            description.getPermissions().forEach((name, settings) ->
                    permissionDefaults.put(name, String.valueOf(settings.getOrDefault("default", "op"))));
            add(plugin, description);
            return plugin;
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Cannot load " + description.getName(), exception);
        }
    }

    private void add(JavaPlugin plugin, PluginDescriptionFile description) {
        plugin.init(description, new File(root, "plugins/" + description.getName()));
        pluginManager.addPlugin(plugin);
        print("[Server] Loaded " + description.getName() + " v" + description.getVersion());
    }

    public void enablePlugins() {
        Set<String> done = new HashSet<>();
        List<Plugin> waiting = new ArrayList<>(pluginManager.getPlugins());
        while (!waiting.isEmpty()) {
            // Only soft dependencies order enabling here. Unlike Paper, a hard depend is neither
            // checked nor waited for, and when no waiting plug-in is ready the first in the list
            // is enabled anyway.
            Plugin next = waiting.stream().filter(plugin -> plugin.getDescription().getSoftDepend().stream()
                    .allMatch(name -> done.contains(name) || pluginManager.getPlugin(name) == null)).findFirst().orElse(waiting.getFirst());
            waiting.remove(next);
            done.add(next.getName());
            pluginManager.enablePlugin(next);
            enabledOrder.add(next);
        }
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            tickServer();
        }
    }

    public Player join(String name) {
        Player player = getPlayerExact(name);
        if (player == null) {
            player = new Player(worlds.getFirst().getSpawnLocation(), name);
            players.put(player.getUniqueId(), player);
            player.getWorld().addEntity(player);
            print("[Server] " + name + " joined the game");
        }
        return player;
    }

    public void dispatch(CommandSender sender, String line) {
        String[] parts = line.trim().replaceFirst("^/", "").split("\\s+");
        PluginCommand command = command(parts[0]);
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
            return;
        }
        // Unlike Bukkit's PluginCommand, the executor is called directly, so the command's
        // permission is never tested and a false result sends no usage message.
        command.getExecutor().onCommand(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    public List<String> complete(CommandSender sender, String line) {
        String[] parts = line.replaceFirst("^/", "").split(" ", -1);
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        PluginCommand command = command(parts[0]);
        if (command == null || args.length == 0) {
            return List.of();
        }
        List<String> offered = command.getTabCompleter() == null ? null
                : command.getTabCompleter().onTabComplete(sender, command, parts[0], args);
        if (offered == null) {
            String last = args[args.length - 1].toLowerCase();
            offered = players.values().stream().map(Player::getName).filter(name -> name.toLowerCase().startsWith(last)).toList();
        }
        return offered;
    }

    private PluginCommand command(String label) {
        for (Plugin plugin : pluginManager.getPlugins()) {
            if (plugin.isEnabled() && ((JavaPlugin) plugin).getCommand(label.toLowerCase()) != null) {
                return ((JavaPlugin) plugin).getCommand(label.toLowerCase());
            }
        }
        return null;
    }

    public ConsoleCommandSender console() {
        return console;
    }

    public List<String> log() {
        return log;
    }

    public void stop() {
        for (Plugin plugin : enabledOrder.reversed()) {
            pluginManager.disablePlugin(plugin);
        }
        enabledOrder.clear();
    }
}
