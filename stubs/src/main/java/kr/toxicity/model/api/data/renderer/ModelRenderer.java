// Stand-in for BetterModel's API: an imported model (bones, animations) that makes trackers.
package kr.toxicity.model.api.data.renderer;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kr.toxicity.model.api.bukkit.platform.BukkitAdapter.PlatformEntity;
import kr.toxicity.model.api.bukkit.platform.BukkitAdapter.PlatformLocation;
import kr.toxicity.model.api.tracker.DummyTracker;
import kr.toxicity.model.api.tracker.EntityTracker;
import kr.toxicity.model.api.tracker.TrackerModifier;

import org.bukkit.plugin.Plugin;

public final class ModelRenderer {
    public enum Type { GENERAL }

    public record Animation(double length, String loop) {
    }

    private final Plugin plugin;
    private final String name;
    private final List<String> bones;
    private final Map<String, Animation> animations;
    private final Map<UUID, EntityTracker> trackers = new ConcurrentHashMap<>();

    public ModelRenderer(Plugin plugin, String name, List<String> bones, Map<String, Animation> animations) {
        this.plugin = plugin;
        this.name = name;
        this.bones = bones;
        this.animations = animations;
    }

    public String name() {
        return name;
    }

    public Plugin plugin() {
        return plugin;
    }

    public List<String> bones() {
        return bones;
    }

    public Map<String, Animation> animations() {
        return animations;
    }

    public EntityTracker getOrCreate(PlatformEntity entity, TrackerModifier modifier) {
        return trackers.compute(entity.entity().getUniqueId(), (id, tracker) ->
                tracker == null || tracker.isClosed() ? new EntityTracker(this, entity, modifier) : tracker);
    }

    public DummyTracker create(PlatformLocation location, TrackerModifier modifier) {
        return new DummyTracker(this, location, modifier);
    }
}
