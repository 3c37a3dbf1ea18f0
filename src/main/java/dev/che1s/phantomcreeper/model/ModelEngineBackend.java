/*
 * Installs the bundled blueprint into ModelEngine's blueprints folder, waits for ModelEngine's
 * model import, and builds carrier attachments and one-off death effects from the configured
 * blueprint. register stores the ready callback and listens for registration events; if the
 * install wrote a new file, it schedules a reimport. onModelRegistration runs the callback once
 * the blueprint is loaded and current, or triggers a retry import. Compare-and-set flags keep the
 * callback, the reimport and the attach warning to at most one each.
 */
package dev.che1s.phantomcreeper.model;

import com.ticxo.modelengine.api.ModelEngineAPI;
import com.ticxo.modelengine.api.entity.Dummy;
import com.ticxo.modelengine.api.events.ModelRegistrationEvent;
import com.ticxo.modelengine.api.generator.ModelGenerator;
import com.ticxo.modelengine.api.generator.blueprint.ModelBlueprint;

import dev.che1s.phantomcreeper.config.PluginSettings;
import dev.che1s.phantomcreeper.lang.Language;
import dev.che1s.phantomcreeper.scheduler.PlatformScheduler;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

final class ModelEngineBackend implements ModelBackend, Listener {
    private static final String MODEL_RESOURCE = "models/modelengine/phantom_creeper.bbmodel";
    private final JavaPlugin plugin;
    private final Supplier<PluginSettings> settings;
    private final Language language;
    /**
     * Shared by the delayed refresh and the event handler; whichever claims it first performs the
     * single reimport.
     */
    private final AtomicBoolean retriedImport = new AtomicBoolean();
    private final AtomicBoolean reportedLoaded = new AtomicBoolean();
    /**
     * Set when the install wrote a new file; while set, a finished registration is not treated as
     * loaded, because the loaded blueprint may still be the previous one.
     */
    private final AtomicBoolean blueprintChanged = new AtomicBoolean();
    private final AtomicBoolean attachWarningLogged = new AtomicBoolean();
    /**
     * True whenever the install step completed, whether or not the file changed; the event handler
     * only retries in that case.
     */
    private volatile boolean blueprintInstalled;
    /**
     * A no-op until register supplies the real callback.
     */
    private volatile Runnable importedCallback = () -> {
    };

    ModelEngineBackend(JavaPlugin plugin, Supplier<PluginSettings> settings, Language language) {
        this.plugin = plugin;
        this.settings = settings;
        this.language = language;
    }

    @Override
    public String name() {
        return "ModelEngine";
    }

    @Override
    public void register(Runnable callback) {
        importedCallback = callback;
        Bukkit.getPluginManager().registerEvents(this, plugin);
        // A false result (auto-install off, ModelEngine absent, bad name, I/O failure or unchanged
        // file) schedules nothing and leaves readiness to registration events.
        if (installBlueprintIfNeeded()) {
            blueprintChanged.set(true);
            // 100 ticks, about five seconds at the standard 20 ticks per second.
            PlatformScheduler.laterGlobal(plugin, 100, this::refreshBlueprintIfNeeded);
        }
    }

    @Override
    public boolean isLoaded() {
        // Looks the blueprint up by the current configured name on each call, so a settings change
        // takes effect without caching.
        return ModelEngineAPI.getBlueprint(settings.get().model().name()) != null;
    }

    @Override
    public ModelAttachment attach(LivingEntity entity) {
        try {
            var blueprint = ModelEngineAPI.getBlueprint(settings.get().model().name());
            if (blueprint == null) {
                return null;
            }
            var configured = settings.get().model();
            // The dummy tracks the carrier entity, so the model follows it and hitbox hits are
            // forwarded to it.
            var dummy = new ModelEngineAttachment.CarrierDummy(entity);
            dummy.setDetectingPlayers(true);
            dummy.setVisible(false);
            var modeled = ModelEngineAPI.createModeledEntity(dummy);
            modeled.getAnimationLodHandler().setEnabled(false);
            // Reuses a model already registered under the blueprint name; only a new model needs
            // the add, with its reflective fallback.
            var active = modeled.getModel(blueprint.getName()).orElse(null);
            if (active == null) {
                active = ModelEngineAPI.createActiveModel(blueprint);
                active.setScale(configured.scale());
                active.setHitboxScale(configured.scale());
                var added = modeled.addModel(active, true);
                // When addModel returns empty, the model is inserted by reflection. If that fails,
                // the new model and its modeled entity are destroyed and attach returns null.
                if (added.isEmpty()) {
                    try {
                        ModelEngineReflection.addModelWithoutEvent(modeled, active);
                    } catch (ReflectiveOperationException | RuntimeException exception) {
                        ModelEngineAttachment.destroy(modeled, active);
                        logAttachFailure(String.valueOf(exception.getMessage()));
                        return null;
                    }
                } else {
                    active = added.get();
                }
            }
            modeled.setSaved(false);
            modeled.setBaseEntityVisible(false);
            modeled.setModelRotationLocked(false);
            // Scale is set again here so a reused model also gets the configured value.
            active.setScale(configured.scale());
            active.setHitboxScale(configured.scale());
            active.setHitboxVisible(true);
            active.setModelRotationLocked(false);
            ModelEngineReflection.startAnimation(active, configured.flapAnimation(), true);
            return new ModelEngineAttachment(modeled, active, dummy);
        } catch (RuntimeException exception) {
            logAttachFailure(String.valueOf(exception.getMessage()));
            return null;
        }
    }

    @Override
    public void playDeathEffect(Location location) {
        var blueprint = ModelEngineAPI.getBlueprint(settings.get().model().name());
        if (blueprint == null) {
            return;
        }
        // A free-standing dummy at a copy of the location carries a one-off model that exists only
        // to play "death".
        var dummy = new Dummy<>();
        dummy.syncLocation(location.clone());
        dummy.setVisible(false);
        var modeled = ModelEngineAPI.createModeledEntity(dummy);
        var active = ModelEngineAPI.createActiveModel(blueprint);
        active.setScale(settings.get().model().scale());
        active.setHitboxScale(settings.get().model().scale());
        var added = modeled.addModel(active, true);
        if (added.isEmpty()) {
            try {
                ModelEngineReflection.addModelWithoutEvent(modeled, active);
            } catch (ReflectiveOperationException | RuntimeException exception) {
                ModelEngineAttachment.destroy(modeled, active);
                plugin.getLogger().warning(language.plain("log.modelengine-death-effect-failed",
                        Map.of("error", String.valueOf(exception.getMessage()))));
                return;
            }
        } else {
            active = added.get();
        }
        var deathModel = active;
        modeled.setSaved(false);
        modeled.setBaseEntityVisible(false);
        deathModel.setHitboxVisible(false);
        // Rotation is locked and the hitbox hidden, so the corpse model only plays its animation.
        deathModel.setModelRotationLocked(true);
        ModelEngineReflection.startAnimation(deathModel, "death", false);
        long delayTicks = deathDelayTicks(blueprint);
        // Removal is scheduled at the location after the animation's length plus a margin; see
        // deathDelayTicks.
        PlatformScheduler.laterAtLocation(plugin, location, delayTicks,
                () -> ModelEngineAttachment.destroy(modeled, deathModel));
    }

    @EventHandler
    public void onModelRegistration(ModelRegistrationEvent event) {
        if (event.getPhase() != ModelGenerator.Phase.FINISHED) {
            return;
        }
        // Loaded with no pending change means ready; the callback runs on the first such event
        // only.
        if (isLoaded() && !blueprintChanged.get()) {
            if (reportedLoaded.compareAndSet(false, true)) {
                importedCallback.run();
            }
            return;
        }
        // Otherwise, one retry is scheduled a tick later; the lambda checks again because the
        // delayed refresh may already have consumed the change.
        if (blueprintInstalled && retriedImport.compareAndSet(false, true)) {
            PlatformScheduler.laterGlobal(plugin, 1, () -> {
                if (blueprintChanged.getAndSet(false) || !isLoaded()) {
                    ModelEngineAPI.getAPI().getModelGenerator().importModels(false);
                }
            });
            return;
        }
        // Once the retry is used up and the blueprint is still missing or stale, every later
        // finished event logs this warning.
        if (retriedImport.get()) {
            plugin.getLogger().warning(language.plain("log.modelengine-import-incomplete",
                    Map.of("name", settings.get().model().name())));
        }
    }

    @Override
    public void close() {
        HandlerList.unregisterAll(this);
    }

    private boolean installBlueprintIfNeeded() {
        if (!settings.get().model().modelEngineAutoInstall()) {
            return false;
        }
        Plugin modelEngine = Bukkit.getPluginManager().getPlugin("ModelEngine");
        if (modelEngine == null) {
            return false;
        }
        String modelName = settings.get().model().name();
        // Only letters, digits, dot, underscore and dash are allowed, so the name cannot carry a
        // path separator when resolved inside the blueprints folder.
        if (!modelName.matches("[A-Za-z0-9._-]+")) {
            plugin.getLogger().warning(language.plain("log.modelengine-invalid-model-name", Map.of("name", modelName)));
            return false;
        }
        Path blueprintDirectory = modelEngine.getDataFolder().toPath().resolve("blueprints");
        Path target = blueprintDirectory.resolve(modelName + ".bbmodel");
        try {
            Files.createDirectories(blueprintDirectory);
            byte[] bundled = readBundledModel();
            // A missing target counts as changed; otherwise the SHA-256 digests of the file on
            // disk and the bundled bytes are compared.
            boolean changed = !Files.exists(target) || !sha256(Files.readAllBytes(target)).equals(sha256(bundled));
            if (changed) {
                // The temporary file sits in the same directory so the move stays on one file
                // system, which an atomic move needs.
                Path temporary = Files.createTempFile(blueprintDirectory, modelName + "-", ".tmp");
                Files.write(temporary, bundled);
                try {
                    // Move atomically so the target never holds a partially written file.
                    Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING,
                            StandardCopyOption.ATOMIC_MOVE);
                } finally {
                    // After a successful move the temporary file is gone and this does nothing; if
                    // the move throws, it removes the leftover.
                    Files.deleteIfExists(temporary);
                }
                plugin.getLogger().info(
                        language.plain("log.modelengine-blueprint-installed", Map.of("path", target.toString())));
            }
            // Set even when nothing changed, since the file on disk matches the bundled one.
            blueprintInstalled = true;
            return changed;
        } catch (IOException | RuntimeException exception) {
            plugin.getLogger().warning(language.plain("log.modelengine-blueprint-install-failed",
                    Map.of("error", String.valueOf(exception.getMessage()))));
            return false;
        }
    }

    private void refreshBlueprintIfNeeded() {
        // Claims the single retry; if the event handler already claimed it, this refresh does
        // nothing.
        if (!retriedImport.compareAndSet(false, true)) {
            return;
        }
        if (blueprintChanged.getAndSet(false) || !isLoaded()) {
            ModelEngineAPI.getAPI().getModelGenerator().importModels(false);
        }
    }

    private void logAttachFailure(String detail) {
        if (!attachWarningLogged.compareAndSet(false, true)) {
            return;
        }
        plugin.getLogger().warning(language.plain("log.modelengine-attach-failed", Map.of("error", detail)));
    }

    private byte[] readBundledModel() throws IOException {
        try (InputStream stream = plugin.getResource(MODEL_RESOURCE)) {
            if (stream == null) {
                // A missing resource becomes an IOException, which the install step catches and
                // logs.
                throw new IOException(language.plain("log.model-resource-missing", Map.of()));
            }
            return stream.readAllBytes();
        }
    }

    /**
     * Animation length in seconds converted to ticks, plus two; for example 1.5 s gives 30 + 2 =
     * 32 ticks, no "death" animation assumes 1 s giving 22, and zero length gives the floor of 2.
     */
    private long deathDelayTicks(ModelBlueprint blueprint) {
        var animation = blueprint.getAnimationOrRef("death");
        double seconds = animation == null ? 1D : animation.getLength();
        return Math.max(2L, (long) Math.ceil(seconds * 20D) + 2L);
    }

    /**
     * Returns the lowercase hex digest; SHA-256 is required on every Java platform, so the catch
     * only wraps the checked exception.
     */
    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
