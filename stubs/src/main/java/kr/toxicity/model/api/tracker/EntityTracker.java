// Stand-in for BetterModel's API: a model attached to an entity, with one hitbox per bone.
package kr.toxicity.model.api.tracker;

import java.util.List;

import kr.toxicity.model.api.bukkit.platform.BukkitAdapter.PlatformEntity;
import kr.toxicity.model.api.data.renderer.ModelRenderer;

public final class EntityTracker extends Tracker {
    public record Registry(List<String> hitBoxes) {
    }

    public EntityTracker(ModelRenderer renderer, PlatformEntity entity, TrackerModifier modifier) {
        super(renderer, "on " + entity.entity().getType() + " " + entity.entity().getUniqueId());
        log("attached, hitboxes " + renderer.bones() + ", " + modifier);
    }

    public Registry registry() {
        return new Registry(renderer.bones());
    }

    public void damageTint() {
        log("damage tint");
    }
}
