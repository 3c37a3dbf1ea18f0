// Stand-in for ModelEngine's API: a blueprint animation started on a model; the renderer only logs it.
package com.ticxo.modelengine.api.animation.property;

import com.ticxo.modelengine.api.generator.blueprint.BlueprintAnimation;
import com.ticxo.modelengine.api.model.ActiveModel;

import standin.modelengine.ModelEnginePlugin;

public class SimpleProperty implements IAnimationProperty {

    private final BlueprintAnimation animation;

    public SimpleProperty(ActiveModel model, BlueprintAnimation animation, double lerpIn, double lerpOut, double speed) {
        this.animation = animation;
        // Only logs the start; unlike the real library, it never moves bones over the animation's
        // length.
        ModelEnginePlugin.get().getLogger().info("Animation " + animation.getName() + " started on "
                + model.getBlueprint().getName() + " (" + animation.getLoopMode() + ", " + animation.getLength()
                + " s, speed " + speed + ", lerp " + lerpIn + "/" + lerpOut + ")");
    }

    @Override
    public String getName() {
        return animation.getName();
    }
}
