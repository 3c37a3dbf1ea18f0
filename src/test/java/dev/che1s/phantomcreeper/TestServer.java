package dev.che1s.phantomcreeper;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import standin.Host;

/**
 * Test harness: a stand-in host in a temporary folder with the chosen stand-in plug-ins, and this
 * plug-in loaded from the class path as the host loads it.
 */
public final class TestServer implements AutoCloseable {
    private static final Map<String, String> STAND_INS = Map.of(
            "BetterModel", "standin.bettermodel.BetterModelPlugin",
            "ModelEngine", "standin.modelengine.ModelEnginePlugin",
            "PlaceholderAPI", "standin.placeholderapi.PlaceholderApiPlugin");

    public final Path root;
    private final String[] standIns;
    public Host host;
    public JavaPlugin plugin;

    /** Stand-ins by name: BetterModel, ModelEngine, PlaceholderAPI. */
    public TestServer(String... standIns) throws IOException {
        this.root = Files.createTempDirectory("phantomcreeper-test");
        this.standIns = standIns;
    }

    /** Writes the bundled config.yml with bstats off, English, and the given path/value pairs set. */
    public TestServer config(Object... pathsAndValues) throws IOException {
        YamlConfiguration config;
        try (var reader = new InputStreamReader(TestServer.class.getResourceAsStream("/config.yml"), StandardCharsets.UTF_8)) {
            config = YamlConfiguration.loadConfiguration(reader);
        }
        config.set("bstats-enabled", false);
        config.set("language", "en_us");
        for (int i = 0; i < pathsAndValues.length; i += 2) {
            config.set((String) pathsAndValues[i], pathsAndValues[i + 1]);
        }
        config.save(file("config.yml").toFile());
        return this;
    }

    /** A path inside plugins/PhantomCreeper/. */
    public Path file(String name) {
        return root.resolve("plugins/PhantomCreeper").resolve(name);
    }

    /** Starts a host with the stand-ins and the plug-in, enables them and runs the first tick. */
    public TestServer start() throws ReflectiveOperationException {
        host = new Host(root.toFile());
        for (String name : standIns) {
            host.addStandIn(name, (JavaPlugin) Class.forName(STAND_INS.get(name)).getConstructor().newInstance());
        }
        plugin = host.loadFromClasspath();
        host.enablePlugins();
        host.tick(1);
        return this;
    }

    /** Stops the plug-ins, then starts a fresh host on the same folder. */
    public TestServer restart() throws ReflectiveOperationException {
        host.stop();
        return start();
    }

    public void tick(int ticks) {
        host.tick(ticks);
    }

    public Player join(String name) {
        return host.join(name);
    }

    /** Runs a command line, ticks twice for scheduled replies, and returns the messages it gave. */
    public List<String> command(CommandSender sender, String line) {
        List<String> messages = sender.messages();
        int before = messages.size();
        host.dispatch(sender, line);
        host.tick(2);
        return new ArrayList<>(messages.subList(before, messages.size()));
    }

    /** Runs a command line at the console and returns its replies joined in one string. */
    public String console(String line) {
        return String.join("\n", command(host.console(), line));
    }

    /** The creeper carriers in the world. */
    public List<Creeper> creepers() {
        return host.getWorlds().getFirst().getEntities().stream()
                .filter(Creeper.class::isInstance).map(Creeper.class::cast).toList();
    }

    public boolean logged(String text) {
        return host.log().stream().anyMatch(line -> line.contains(text));
    }

    @Override
    public void close() throws IOException {
        if (host != null) {
            host.stop();
        }
        try (Stream<Path> files = Files.walk(root)) {
            files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        } catch (UncheckedIOException ignored) {
        }
    }
}
