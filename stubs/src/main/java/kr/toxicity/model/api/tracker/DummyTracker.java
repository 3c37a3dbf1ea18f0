// Stand-in for BetterModel's API: a model shown at a location to the players it is spawned for.
package kr.toxicity.model.api.tracker;

import java.util.Locale;

import kr.toxicity.model.api.bukkit.platform.BukkitAdapter.PlatformLocation;
import kr.toxicity.model.api.bukkit.platform.BukkitAdapter.PlatformPlayer;
import kr.toxicity.model.api.data.renderer.ModelRenderer;

public final class DummyTracker extends Tracker {
    public DummyTracker(ModelRenderer renderer, PlatformLocation at, TrackerModifier modifier) {
        super(renderer, String.format(Locale.ROOT, "at %s %.1f, %.1f, %.1f", at.location().getWorld().getName(),
                at.location().getX(), at.location().getY(), at.location().getZ()));
        log("created, " + modifier);
    }

    public void spawn(PlatformPlayer player) {
        log("shown to " + player.player().getName());
    }
}
