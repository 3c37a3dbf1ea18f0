/*
 * Picks one of up to two model-rendering backends, depending on which supporting plugins are
 * installed on the server, and forwards model calls to the active one. The constructor fills the
 * backend map and chooses the starting backend from the settings. Later, switchBackend can swap
 * the choice at runtime. Callers should check hasBackend, because every call has no effect, or
 * returns null, when no backend exists.
 */
package dev.che1s.phantomcreeper.model;

import dev.che1s.phantomcreeper.config.PluginSettings;
import dev.che1s.phantomcreeper.lang.Language;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.bukkit.plugin.java.JavaPlugin;

public final class PhantomModel {
    /**
     * Keys are lowercase ids, and insertion order puts bettermodel before modelengine.
     */
    private final Map<String, ModelBackend> backends = new LinkedHashMap<>();
    private volatile ModelBackend backend;
    private volatile Runnable importedCallback = () -> {
    };

    public PhantomModel(JavaPlugin plugin, Supplier<PluginSettings> settings, Language language) {
        if (plugin.getServer().getPluginManager().getPlugin("BetterModel") != null) {
            backends.put("bettermodel", new BetterModelBackend(plugin, settings, language));
        }
        if (plugin.getServer().getPluginManager().getPlugin("ModelEngine") != null) {
            backends.put("modelengine", new ModelEngineBackend(plugin, settings, language));
        }
        // This can be null when the configured engine names a plugin that is absent.
        backend = configuredBackend(settings.get().model().engine());
    }

    public void register(Runnable importedCallback) {
        this.importedCallback = importedCallback;
        // Each wrapper checks the active backend when it fires, so only imports from the current
        // backend reach the callback.
        backends.forEach((id, candidate) -> candidate.register(() -> {
            if (backend == candidate) {
                this.importedCallback.run();
            }
        }));
    }

    public boolean hasBackend() {
        return backend != null;
    }

    public String backendName() {
        return backend == null ? "none" : backend.name();
    }

    public Collection<String> availableBackends() {
        return backends.values().stream().map(ModelBackend::name).toList();
    }

    public boolean switchBackend(String configuredEngine) {
        // A null argument becomes an empty key, which matches no entry, so the call returns false
        // and the current backend stays.
        String normalized = configuredEngine == null ? "" : configuredEngine.toLowerCase(Locale.ROOT);
        ModelBackend selected = backends.get(normalized);
        if (selected == null) {
            return false;
        }
        backend = selected;
        return true;
    }

    public boolean isLoaded() {
        return backend != null && backend.isLoaded();
    }

    public ModelAttachment attach(LivingEntity entity) {
        return backend == null ? null : backend.attach(entity);
    }

    public void playDeathEffect(Location location) {
        if (backend != null) {
            backend.playDeathEffect(location);
        }
    }

    public void close() {
        // Every detected backend is closed, not only the active one.
        backends.values().forEach(ModelBackend::close);
    }

    private ModelBackend configuredBackend(String configuredEngine) {
        String normalized = configuredEngine == null ? "auto" : configuredEngine.toLowerCase(Locale.ROOT);
        // With "auto", BetterModel wins if both are present. Otherwise ModelEngine is used, or
        // null if neither is installed.
        if (normalized.equals("auto")) {
            ModelBackend preferred = backends.get("bettermodel");
            return preferred != null ? preferred : backends.get("modelengine");
        }
        return backends.get(normalized);
    }
}
