// Stand-in for ModelEngine's API: the animations playing on one model, by name.
package com.ticxo.modelengine.api.animation;

import com.ticxo.modelengine.api.animation.property.IAnimationProperty;
import com.ticxo.modelengine.api.animation.property.SimpleProperty;
import com.ticxo.modelengine.api.model.ActiveModel;

import java.util.LinkedHashMap;
import java.util.Map;

public final class AnimationHandler {

    private final ActiveModel model;
    private final Map<String, IAnimationProperty> properties = new LinkedHashMap<>();

    public AnimationHandler(ActiveModel model) {
        this.model = model;
    }

    public IAnimationProperty playAnimation(String name, double lerpIn, double lerpOut, double speed, boolean force) {
        var animation = model.getBlueprint().getAnimationOrRef(name);
        if (animation == null) {
            return null;
        }
        // Entries are never removed, so a finished animation still blocks a replay without force,
        // unlike the real handler.
        if (!force && properties.containsKey(name)) {
            return properties.get(name);
        }
        var property = new SimpleProperty(model, animation, lerpIn, lerpOut, speed);
        properties.put(name, property);
        return property;
    }
}
