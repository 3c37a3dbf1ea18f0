// Stand-in for ModelEngine's API: one blueprint's model on a modeled entity; the renderer only logs it.
package com.ticxo.modelengine.api.model;

import com.ticxo.modelengine.api.animation.AnimationHandler;
import com.ticxo.modelengine.api.generator.blueprint.ModelBlueprint;
import com.ticxo.modelengine.api.model.bone.ModelBone;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.joml.Vector3f;
import org.joml.Vector3fc;

import standin.modelengine.ModelEnginePlugin;

public final class ActiveModel {

    private final ModelBlueprint blueprint;
    private final AnimationHandler animationHandler = new AnimationHandler(this);
    private final Map<String, ModelBone> bones = new HashMap<>();
    private final Vector3f scale = new Vector3f(1F);
    private final Vector3f hitboxScale = new Vector3f(1F);
    private ModeledEntity modeledEntity;
    private boolean mainHitbox;
    private boolean hitboxVisible;
    private boolean modelRotationLocked;
    private boolean lockPitch;
    private boolean removed;
    private boolean destroyed;
    private float lockedYBodyRot;
    private float lockedYHeadRot;
    private float lockedXHeadRot;

    public ActiveModel(ModelBlueprint blueprint) {
        this.blueprint = blueprint;
    }

    public ModelBlueprint getBlueprint() {
        return blueprint;
    }

    public AnimationHandler getAnimationHandler() {
        return animationHandler;
    }

    public void setModeledEntity(ModeledEntity modeledEntity) {
        this.modeledEntity = modeledEntity;
    }

    /**
     * Rebuilds the bones from the blueprint and only logs the result; unlike the real library,
     * which shows the model to players, nothing is sent to anyone.
     */
    public void generateModel() {
        bones.clear();
        blueprint.getBones().forEach((name, bone) -> bones.put(name, new ModelBone(bone)));
        var location = modeledEntity.getBase().getLocation();
        ModelEnginePlugin.get().getLogger().info("Model " + blueprint.getName() + " created with " + bones.size()
                + " bone(s), scale " + scale.x + (location == null ? "" : String.format(Locale.ROOT,
                " at %.1f, %.1f, %.1f", location.getX(), location.getY(), location.getZ())));
    }

    public Optional<ModelBone> getBone(String name) {
        return Optional.ofNullable(bones.get(name));
    }

    public Vector3fc getScale() {
        return scale;
    }

    public void setScale(double scale) {
        this.scale.set((float) scale);
    }

    public Vector3fc getHitboxScale() {
        return hitboxScale;
    }

    public void setHitboxScale(double scale) {
        hitboxScale.set((float) scale);
    }

    public boolean isMainHitbox() {
        return mainHitbox;
    }

    public void setMainHitbox(boolean mainHitbox) {
        this.mainHitbox = mainHitbox;
    }

    /**
     * This setter and the rotation-lock, pitch-lock and locked-rotation setters below only store
     * their values, and nothing in this stub reads them, while the real library applies them to
     * the shown model.
     */
    public void setHitboxVisible(boolean hitboxVisible) {
        this.hitboxVisible = hitboxVisible;
    }

    public void setModelRotationLocked(boolean modelRotationLocked) {
        this.modelRotationLocked = modelRotationLocked;
    }

    public void setLockPitch(boolean lockPitch) {
        this.lockPitch = lockPitch;
    }

    public void setLockedYBodyRot(float rotation) {
        lockedYBodyRot = rotation;
    }

    public void setLockedYHeadRot(float rotation) {
        lockedYHeadRot = rotation;
    }

    public void setLockedXHeadRot(float rotation) {
        lockedXHeadRot = rotation;
    }

    public void setRemoved(boolean removed) {
        this.removed = removed;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public void destroy() {
        destroyed = true;
        removed = true;
        ModelEnginePlugin.get().getLogger().info("Model " + blueprint.getName() + " destroyed");
    }
}
