/*
 * Adapts the BetterModel library to the plugin's model backend contract. `register` subscribes
 * three event-bus listeners: one injects the bundled model asset, one runs the import callback
 * when the configured model is imported, and one sets the resource pack description. `attach` and
 * `playDeathEffect` look up the renderer by the configured name on each call, and both return
 * early when no renderer exists. Death-effect dummy trackers stay in a concurrent set until their
 * cleanup runs or `close` closes whatever remains.
 */
package dev.che1s.phantomcreeper.model;

import dev.che1s.phantomcreeper.config.PluginSettings;
import dev.che1s.phantomcreeper.lang.Language;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import kr.toxicity.model.api.BetterModel;
import kr.toxicity.model.api.animation.AnimationModifier;
import kr.toxicity.model.api.bukkit.BetterModelBukkit;
import kr.toxicity.model.api.bukkit.platform.BukkitAdapter;
import kr.toxicity.model.api.data.ModelAsset;
import kr.toxicity.model.api.data.renderer.ModelRenderer;
import kr.toxicity.model.api.event.ModelAssetsEvent;
import kr.toxicity.model.api.event.ModelEventListener;
import kr.toxicity.model.api.event.ModelImportedEvent;
import kr.toxicity.model.api.event.PluginStartReloadEvent;
import kr.toxicity.model.api.tracker.DummyTracker;
import kr.toxicity.model.api.tracker.EntityTracker;
import kr.toxicity.model.api.tracker.ModelScaler;
import kr.toxicity.model.api.tracker.Tracker;
import kr.toxicity.model.api.tracker.TrackerModifier;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

final class BetterModelBackend implements ModelBackend {

    private final JavaPlugin plugin;
    /**
     * Read through a supplier on every use, so model name, scale and animation follow the current
     * settings rather than values captured at construction.
     */
    private final Supplier<PluginSettings> settings;
    private final Language language;
    private final List<ModelEventListener> listeners = new ArrayList<>();
    /**
     * A concurrent set, since entries are removed from the death animation's completion callback
     * as well as by close.
     */
    private final Set<DummyTracker> deathEffects = ConcurrentHashMap.newKeySet();
    /**
     * Volatile so the callback written in register is visible to the thread dispatching import
     * events; the no-op default avoids a null check.
     */
    private volatile Runnable importedCallback = () -> {
    };

    BetterModelBackend(
            final JavaPlugin plugin,
            final Supplier<PluginSettings> settings,
            final Language language) {
        this.plugin = plugin;
        this.settings = settings;
        this.language = language;
    }

    @Override
    public String name() {
        return "BetterModel";
    }

    @Override
    public void register(final Runnable onImported) {
        this.importedCallback = onImported;
        listeners.add(BetterModelBukkit.platform().eventBus().subscribe(plugin, ModelAssetsEvent.class, event -> {
            // Only general-type asset collection receives the bundled model; other renderer types
            // pass through untouched.
            if (event.type() != ModelRenderer.Type.GENERAL) {
                return;
            }
            final String name = settings.get().model().name();
            // The stream supplier opens the bundled .bbmodel lazily; a missing resource throws
            // IllegalStateException with a localized message instead of handing back null.
            final ModelAsset asset = ModelAsset.of(name, () -> {
                final InputStream stream = plugin.getResource("models/bettermodel/phantom_creeper.bbmodel");
                if (stream == null) {
                    throw new IllegalStateException(language.plain("log.model-resource-missing", Map.of()));
                }
                return stream;
            });
            try {
                event.addAsset(asset);
            } catch (final IllegalArgumentException ignored) {
                // A rejected asset is ignored.
            }
        }));
        listeners.add(BetterModelBukkit.platform().eventBus().subscribe(plugin, ModelImportedEvent.class, event -> {
            // Compared against the currently configured name, so imports of other models never
            // trigger the callback.
            if (event.renderer().name().equals(settings.get().model().name())) {
                importedCallback.run();
            }
        }));
        // On each reload start, the generated resource pack's description is set to localized
        // text.
        listeners.add(BetterModelBukkit.platform().eventBus().subscribe(plugin, PluginStartReloadEvent.class, event -> event.zipper()
                .metaBuilder()
                .description(language.plain("resourcepack.description", Map.of()))));
    }

    @Override
    public boolean isLoaded() {
        // Loaded means the library currently holds a renderer under the configured model name.
        return BetterModel.modelOrNull(settings.get().model().name()) != null;
    }

    @Override
    public ModelAttachment attach(final LivingEntity entity) {
        final PluginSettings.Model model = settings.get().model();
        final ModelRenderer renderer = BetterModel.modelOrNull(model.name());
        if (renderer == null) {
            // Null when no renderer is registered under the configured name; callers must handle
            // it.
            return null;
        }
        final TrackerModifier modifier = TrackerModifier.builder()
                .sightTrace(true)
                .damageAnimation(true)
                .damageTint(true)
                .build();
        // Scale and the flap animation are applied after the tracker is obtained; the configured
        // scale is narrowed to float.
        final EntityTracker tracker = renderer.getOrCreate(BukkitAdapter.adapt(entity), modifier);
        tracker.scaler(ModelScaler.value((float) model.scale()));
        tracker.animate(model.flapAnimation(), AnimationModifier.DEFAULT);
        return new Attachment(tracker);
    }

    @Override
    public void playDeathEffect(final Location location) {
        final PluginSettings.Model model = settings.get().model();
        final ModelRenderer renderer = BetterModel.modelOrNull(model.name());
        if (renderer == null) {
            return;
        }
        // The dummy tracker sits at a fixed location, not bound to any entity, and exists only for
        // the death animation.
        final DummyTracker dummy = renderer.create(BukkitAdapter.adapt(location), TrackerModifier.DEFAULT);
        dummy.scaler(ModelScaler.value((float) model.scale()));
        deathEffects.add(dummy);
        boolean hasViewer = false;
        // Spawned for each player within 64 blocks; the flag records whether anyone received it.
        for (final Player player : location.getWorld().getNearbyPlayers(location, 64.0D)) {
            dummy.spawn(BukkitAdapter.adapt(player));
            hasViewer = true;
        }
        // Shared cleanup: drops the dummy from the set and closes it only if it is not already
        // closed.
        final Runnable close = () -> {
            deathEffects.remove(dummy);
            if (!dummy.isClosed()) {
                dummy.close();
            }
        };
        // With no viewers, animate is never called and cleanup runs at once. If animate returns
        // false, cleanup also runs at once. Otherwise close runs as the completion callback after
        // the death animation plays once.
        if (!hasViewer || !dummy.animate("death", AnimationModifier.DEFAULT_WITH_PLAY_ONCE, close)) {
            close.run();
        }
    }

    @Override
    public void close() {
        // Listeners are unregistered first; then any dummies still animating are closed early and
        // the set is emptied.
        listeners.forEach(ModelEventListener::unregister);
        listeners.clear();
        deathEffects.forEach(Tracker::close);
        deathEffects.clear();
    }

    /**
     * Wraps one entity tracker; validity and closing both follow the tracker's closed state.
     */
    private static final class Attachment implements ModelAttachment {

        private final EntityTracker tracker;

        private Attachment(final EntityTracker tracker) {
            this.tracker = tracker;
        }

        @Override
        public int hitboxCount() {
            // Counts the hitboxes held in the tracker's registry.
            return tracker.registry().hitBoxes().size();
        }

        @Override
        public void damageTint() {
            tracker.damageTint();
        }

        @Override
        public void setHeadRotation(final float yaw, final float pitch) {
        }

        @Override
        public void setPatrolHeadLocked(final boolean locked) {
            // No-op for this backend.
        }

        @Override
        public void updateLocation(final Location location) {
        }

        @Override
        public boolean isValid() {
            return !tracker.isClosed();
        }

        @Override
        public void close() {
            // The isClosed guard lets close be called repeatedly without closing the tracker
            // twice.
            if (!tracker.isClosed()) {
                tracker.close();
            }
        }
    }
}
