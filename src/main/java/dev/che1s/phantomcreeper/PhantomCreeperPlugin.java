/*
 * Entry point of a Bukkit plugin that wires settings, messages, a stats database, a model backend,
 * the creeper manager, a natural spawner, an event listener, a command, and optional
 * PlaceholderAPI and bStats hooks. onEnable builds these in dependency order and disables the
 * plugin if the data folder, the stats database or the model backend cannot be set up. onDisable
 * shuts each part down behind a null check, because enabling may have stopped early. Components
 * read settings through the currentSettings supplier, so a reload takes effect on their next read.
 */
package dev.che1s.phantomcreeper;

import dev.che1s.phantomcreeper.command.PhantomCreeperCommand;
import dev.che1s.phantomcreeper.config.PluginSettings;
import dev.che1s.phantomcreeper.lang.Language;
import dev.che1s.phantomcreeper.listener.CreatureListener;
import dev.che1s.phantomcreeper.mob.PhantomCreeperManager;
import dev.che1s.phantomcreeper.model.PhantomModel;
import dev.che1s.phantomcreeper.scheduler.PlatformScheduler;
import dev.che1s.phantomcreeper.spawn.NaturalSpawner;
import dev.che1s.phantomcreeper.stats.StatsService;

import java.util.Map;
import java.util.logging.Level;

import org.bstats.bukkit.Metrics;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class PhantomCreeperPlugin extends JavaPlugin {

    /** bStats plugin id. */
    private static final int BSTATS_PLUGIN_ID = 0;

    /**
     * Written by reloadAddon and read through currentSettings; volatile makes the new reference
     * visible to readers on other threads.
     */
    private volatile PluginSettings settings;
    private Language language;
    private PhantomModel model;
    private PhantomCreeperManager manager;
    private NaturalSpawner spawner;
    private StatsService stats;
    private Metrics metrics;
    /**
     * Held as Object and handled only by reflection, so this class names no PlaceholderAPI type.
     * It is null unless registration returned true.
     */
    private Object placeholderExpansion;

    @Override
    public void onEnable() {
        settings = PluginSettings.load(this);
        language = new Language(this);
        // Messages are looked up through the language, so it must be loaded before the first log
        // call below.
        language.reload(settings.language());
        if (!PlatformScheduler.isFolia()) {
            getLogger().info(language.plain("log.paper-scheduler", Map.of()));
        } else {
            getLogger().info(language.plain("log.folia-scheduler", Map.of()));
        }

        // stats.db is created inside this folder, so the folder must exist first. On failure the
        // remaining fields stay null, which onDisable tolerates.
        if (!getDataFolder().isDirectory() && !getDataFolder().mkdirs()) {
            getLogger().severe(language.plain("log.data-directory-failed", Map.of()));
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        try {
            stats = new StatsService(getDataFolder().toPath().resolve("stats.db"), error ->
                    getLogger().log(Level.SEVERE, language.plain("log.stats-save-failed", Map.of()), error));
        } catch (RuntimeException exception) {
            getLogger().log(Level.SEVERE, language.plain("log.stats-open-failed", Map.of()), exception);
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        // Metrics may start here even if the model check then fails; onDisable's syncBstats(false)
        // shuts it down.
        syncBstats(settings.bstatsEnabled());

        model = new PhantomModel(this, this::currentSettings, language);
        if (!model.hasBackend()) {
            getLogger().severe(language.plain(
                    "log.model-backend-missing",
                    Map.of("engine", settings.model().engine())
            ));
            stats.close();
            // Nulled after closing so onDisable does not close the database a second time.
            stats = null;
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        manager = new PhantomCreeperManager(this, this::currentSettings, language, model);
        spawner = new NaturalSpawner(this, this::currentSettings, manager);
        // Registered only after the manager exists, because the callback is a manager method.
        model.register(manager::onModelImported);
        getLogger().info(language.plain(
                "log.model-backend-selected",
                Map.of("engine", model.backendName())
        ));
        getServer().getPluginManager().registerEvents(
                new CreatureListener(manager, this::currentSettings, stats),
                this
        );
        registerPlaceholderApi();

        PluginCommand command = getCommand("phantomcreeper");
        // getCommand returns null when the command is not declared in plugin.yml; the command is
        // then simply left unwired.
        if (command != null) {
            PhantomCreeperCommand executor = new PhantomCreeperCommand(
                    this,
                    manager,
                    spawner,
                    model,
                    stats,
                    language,
                    this::reloadAddon
            );
            command.setExecutor(executor);
            command.setTabCompleter(executor);
        }
        // Spawning starts last, after the listener and command are in place.
        spawner.restart();
        getLogger().info(language.plain("model.loading", Map.of()));
    }

    @Override
    public void onDisable() {
        if (spawner != null) {
            spawner.stop();
        }
        if (manager != null) {
            manager.shutdown();
        }
        if (model != null) {
            model.close();
        }
        unregisterPlaceholderApi();
        if (stats != null) {
            stats.close();
        }
        syncBstats(false);
    }

    private PluginSettings currentSettings() {
        return settings;
    }

    /**
     * The settings field is replaced only after PluginSettings.load succeeds, so a failing load
     * keeps the previous settings and returns false.
     */
    private boolean reloadAddon() {
        try {
            reloadConfig();
            PluginSettings loaded = PluginSettings.load(this);
            settings = loaded;
            language.reload(loaded.language());
            syncBstats(loaded.bstatsEnabled());
            return true;
        } catch (RuntimeException exception) {
            getLogger().severe(language.plain(
                    "log.reload-failed",
                    Map.of("error", String.valueOf(exception.getMessage()))
            ));
            return false;
        }
    }

    private void registerPlaceholderApi() {
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") == null) {
            return;
        }
        try {
            // Loaded by name at this point, after PlaceholderAPI was found, so the expansion class
            // is never resolved on servers without it.
            Class<?> expansionClass = Class.forName(
                    "dev.che1s.phantomcreeper.stats.PhantomCreeperExpansion"
            );
            Object expansion = expansionClass.getConstructor(JavaPlugin.class, StatsService.class)
                    .newInstance(this, stats);
            boolean registered = (boolean) expansionClass.getMethod("register").invoke(expansion);
            // Keeping only a registered expansion means unregisterPlaceholderApi runs solely
            // against one PlaceholderAPI accepted.
            if (registered) {
                placeholderExpansion = expansion;
            }
        } catch (ReflectiveOperationException exception) {
            getLogger().log(Level.WARNING, language.plain("log.placeholder-register-failed", Map.of()), exception);
        }
    }

    private void unregisterPlaceholderApi() {
        if (placeholderExpansion == null) {
            return;
        }
        try {
            placeholderExpansion.getClass().getMethod("unregister").invoke(placeholderExpansion);
        } catch (ReflectiveOperationException exception) {
            getLogger().log(Level.WARNING, language.plain("log.placeholder-unregister-failed", Map.of()), exception);
        } finally {
            // Cleared even when unregister throws, so a second call returns at once.
            placeholderExpansion = null;
        }
    }

    /**
     * Idempotent toggle: true with an existing instance does nothing, and false shuts it down and
     * nulls it. For example, a reload turning bStats off and a later reload turning it on again
     * creates a fresh Metrics.
     */
    private void syncBstats(boolean enabled) {
        if (!enabled) {
            if (metrics != null) {
                metrics.shutdown();
                metrics = null;
            }
            return;
        }
        if (metrics != null) {
            return;
        }
        try {
            metrics = new Metrics(this, BSTATS_PLUGIN_ID);
        } catch (RuntimeException exception) {
            // The field stays null after a failure, so the next call with true tries again.
            getLogger().log(Level.WARNING, language.plain("log.bstats-init-failed", Map.of()), exception);
        }
    }
}
