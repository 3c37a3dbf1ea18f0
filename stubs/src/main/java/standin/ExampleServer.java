// Stand-in for Paper's server: the example server that loads plugins/*.jar, ticks 20 times a second and reads console lines.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import org.bukkit.Difficulty;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Phantom;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class ExampleServer {
    private static final Map<String, String> STAND_INS = Map.of(
            "BetterModel", "standin.bettermodel.BetterModelPlugin",
            "ModelEngine", "standin.modelengine.ModelEnginePlugin",
            "PlaceholderAPI", "standin.placeholderapi.PlaceholderApiPlugin");

    private ExampleServer() {
    }

    public static void main(String[] args) throws Exception {
        int option = Arrays.asList(args).indexOf("--plugins");
        String chosen = option >= 0 && option + 1 < args.length ? args[option + 1] : "BetterModel,ModelEngine,PlaceholderAPI";
        Host host = new Host(new File("."));
        for (String name : chosen.equalsIgnoreCase("none") ? new String[0] : chosen.split(",")) {
            try {
                host.addStandIn(name, (JavaPlugin) Class.forName(STAND_INS.get(name)).getConstructor().newInstance());
            } catch (ReflectiveOperationException | RuntimeException exception) {
                host.print("[Server] Skipping stand-in " + name + ": " + exception);
            }
        }
        File[] jars = new File("plugins").listFiles((folder, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            host.loadJar(jar);
        }
        host.enablePlugins();
        host.print("[Server] Done. Type a command, or join <name>, op, tp, gamemode, as, complete, time, difficulty, summon phantom, attack, papi, stop.");

        ConcurrentLinkedQueue<String> lines = new ConcurrentLinkedQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = input.readLine(); line != null; line = input.readLine()) {
                    lines.add(line);
                }
            } catch (Exception ignored) {
            }
            lines.add("stop");
        }, "Console");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        while (true) {
            for (String line = lines.poll(); line != null; line = lines.poll()) {
                if (line.isBlank()) {
                    continue;
                }
                if (line.trim().equals("stop")) {
                    host.stop();
                    System.exit(0);
                }
                try {
                    handle(host, line.stripLeading());
                } catch (Exception exception) {
                    host.print("[Server] " + line + ": " + exception);
                }
            }
            host.tick(1);
            next += 50_000_000L;
            Thread.sleep(Math.max(0, (next - System.nanoTime()) / 1_000_000L));
        }
    }

    private static void handle(Host host, String line) throws ReflectiveOperationException {
        String[] words = line.split("\\s+");
        World world = host.getWorlds().getFirst();
        Player player = words.length > 1 ? host.getPlayerExact(words[1]) : null;
        switch (words[0]) {
            case "join" -> host.join(words[1]);
            case "time" -> {
                world.setTime(Long.parseLong(words[1]));
                host.print("[Server] Time is " + world.getTime() + " (day " + world.getFullTime() / 24000 + ")");
            }
            case "difficulty" -> {
                world.setDifficulty(Difficulty.valueOf(words[1].toUpperCase(Locale.ROOT)));
                host.print("[Server] Difficulty is " + world.getDifficulty());
            }
            case "summon" -> {
                Location at = new Location(world, Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]));
                world.spawn(at, Phantom.class, phantom -> { });
                host.print("[Server] Summoned a phantom at " + at);
            }
            case "complete" -> host.print("[Server] Tab offers " + host.complete(
                    words[1].equals("console") ? host.console() : player, line.split(" ", 3)[2]));
            case "op", "tp", "gamemode", "as", "attack", "papi" -> {
                if (player == null) {
                    host.print("[Server] No player named " + words[1] + " is online");
                    return;
                }
                playerCommand(host, player, words, line);
            }
            default -> host.dispatch(host.console(), line);
        }
    }

    private static void playerCommand(Host host, Player player, String[] words, String line) throws ReflectiveOperationException {
        switch (words[0]) {
            case "op" -> {
                player.setOp(true);
                host.print("[Server] Made " + player.getName() + " a server operator");
            }
            case "tp" -> {
                player.teleport(new Location(player.getWorld(), Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                        Double.parseDouble(words[4])));
                host.print("[Server] Teleported " + player.getName() + " to " + player.getLocation());
            }
            case "gamemode" -> {
                player.setGameMode(GameMode.valueOf(words[2].toUpperCase(Locale.ROOT)));
                host.print("[Server] " + player.getName() + " is in " + player.getGameMode() + " mode");
            }
            case "as" -> host.dispatch(player, line.split(" ", 3)[2]);
            case "attack" -> {
                Entity target = player.getWorld().getNearbyEntities(player.getLocation(), 6, 6, 6,
                                entity -> entity != player && entity instanceof LivingEntity
                                        && entity.getLocation().distanceSquared(player.getLocation()) <= 36).stream()
                        .min(Comparator.comparingDouble(entity -> entity.getLocation().distanceSquared(player.getLocation())))
                        .orElse(null);
                if (target == null) {
                    host.print("[Server] Nothing to hit within 6 blocks of " + player.getName());
                    return;
                }
                host.print("[Server] " + player.getName() + " hits " + target.getName() + (target.isInvisible() ? " (invisible)" : "")
                        + " at " + target.getLocation());
                ((LivingEntity) target).damage(Double.parseDouble(words[2]), player);
            }
            default -> {
                if (host.getPluginManager().getPlugin("PlaceholderAPI") == null) {
                    host.print("[Server] PlaceholderAPI is not installed");
                    return;
                }
                Object text = Class.forName("me.clip.placeholderapi.PlaceholderAPI")
                        .getMethod("setPlaceholders", OfflinePlayer.class, String.class)
                        .invoke(null, player, line.split(" ", 3)[2]);
                host.print("[Server] PlaceholderAPI gives: " + text);
            }
        }
    }
}
