// Stand-in for BetterModel's API: one shown instance of a model; it logs what it would render.
package kr.toxicity.model.api.tracker;

import kr.toxicity.model.api.animation.AnimationModifier;
import kr.toxicity.model.api.data.renderer.ModelRenderer;

import org.bukkit.Bukkit;

public abstract class Tracker {
    final ModelRenderer renderer;
    private final String label;
    private volatile boolean closed;

    Tracker(ModelRenderer renderer, String label) {
        this.renderer = renderer;
        this.label = label;
    }

    void log(String text) {
        renderer.plugin().getLogger().info(renderer.name() + " " + label + ": " + text);
    }

    public void scaler(ModelScaler scaler) {
        log("scale " + scaler.scale());
    }

    public boolean animate(String name, AnimationModifier modifier) {
        return animate(name, modifier, () -> {
        });
    }

    public boolean animate(String name, AnimationModifier modifier, Runnable removeTask) {
        ModelRenderer.Animation animation = renderer.animations().get(name);
        if (animation == null) {
            return false;
        }
        boolean once = modifier.playOnce() || animation.loop().equals("once");
        log("animation " + name + " started (" + (once ? "once" : animation.loop()) + ", " + animation.length() + " s)");
        if (once) {
            Bukkit.getScheduler().runTaskLater(renderer.plugin(), () -> {
                if (!closed) {
                    log("animation " + name + " ended");
                    removeTask.run();
                }
            }, Math.round(animation.length() * 20));
        }
        return true;
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        closed = true;
        log("closed");
    }
}
