// Stand-in for ModelEngine's API: a model read from a .bbmodel file.
package com.ticxo.modelengine.api.generator.blueprint;

import com.ticxo.modelengine.api.entity.Hitbox;

import java.util.Map;

public final class ModelBlueprint {

    private final String name;
    private final Map<String, BlueprintBone> bones;
    private final Map<String, BlueprintAnimation> animations;
    private final Hitbox mainHitbox;

    public ModelBlueprint(String name, Map<String, BlueprintBone> bones, Map<String, BlueprintAnimation> animations,
                          Hitbox mainHitbox) {
        this.name = name;
        this.bones = bones;
        this.animations = animations;
        this.mainHitbox = mainHitbox;
    }

    public String getName() {
        return name;
    }

    public Map<String, BlueprintBone> getBones() {
        return bones;
    }

    public BlueprintAnimation getAnimationOrRef(String name) {
        return animations.get(name);
    }

    public Hitbox getMainHitbox() {
        return mainHitbox;
    }
}
