// Stand-in for ModelEngine's API: the models on one base entity, tracked by the stand-in renderer.
package com.ticxo.modelengine.api.model;

import com.ticxo.modelengine.api.entity.Dummy;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import standin.modelengine.ModelEnginePlugin;

public final class ModeledEntity {

    private final Dummy<?> base;
    private final AnimationLodHandler animationLodHandler = new AnimationLodHandler();
    private final Map<String, ActiveModel> models = new LinkedHashMap<>();
    private Map<String, ActiveModel> cachedModels;
    private ActiveModel lastHitboxOverride;
    private boolean saved = true;
    private boolean baseEntityVisible = true;
    private boolean modelRotationLocked;
    private boolean destroyed;

    public ModeledEntity(Dummy<?> base) {
        this.base = base;
    }

    public Dummy<?> getBase() {
        return base;
    }

    public AnimationLodHandler getAnimationLodHandler() {
        return animationLodHandler;
    }

    public Map<String, ActiveModel> getModels() {
        if (cachedModels == null) {
            cachedModels = Map.copyOf(models);
        }
        return cachedModels;
    }

    public Optional<ActiveModel> getModel(String name) {
        return Optional.ofNullable(models.get(name));
    }

    public ActiveModel getLastHitboxOverride() {
        return lastHitboxOverride;
    }

    public Optional<ActiveModel> addModel(ActiveModel model, boolean overrideHitbox) {
        model.setModeledEntity(this);
        model.generateModel();
        models.put(model.getBlueprint().getName(), model);
        cachedModels = null;
        if (overrideHitbox) {
            model.setMainHitbox(true);
            lastHitboxOverride = model;
        }
        return Optional.of(model);
    }

    public void removeModel(String name) {
        ActiveModel model = models.remove(name);
        cachedModels = null;
        if (model != null) {
            if (model == lastHitboxOverride) {
                lastHitboxOverride = null;
            }
            model.destroy();
        }
    }

    /**
     * The saved, base-visibility and level-of-detail flags are stored but never read in this stub,
     * while the real library acts on them.
     */
    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    public void setBaseEntityVisible(boolean baseEntityVisible) {
        this.baseEntityVisible = baseEntityVisible;
    }

    public void setModelRotationLocked(boolean modelRotationLocked) {
        this.modelRotationLocked = modelRotationLocked;
    }

    public void setYBodyRot(float yBodyRot) {
        base.setYBodyRot(yBodyRot);
    }

    public void setYHeadRot(float yHeadRot) {
        base.setYHeadRot(yHeadRot);
    }

    public void setXHeadRot(float xHeadRot) {
        base.setXHeadRot(xHeadRot);
    }

    /**
     * Only logs the hit, while the real library tints the shown model.
     */
    public void markHurt() {
        ModelEnginePlugin.get().getLogger().info("Hurt tint on " + getModels().keySet() + " (health before the hit "
                + base.getHealth() + "/" + base.getMaxHealth() + ")");
    }

    public void markRemoved() {
        ModelEnginePlugin.get().modeledEntities.remove(this);
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public void destroy() {
        destroyed = true;
        getModels().values().forEach(ActiveModel::destroy);
        models.clear();
        cachedModels = null;
        lastHitboxOverride = null;
    }

    public static final class AnimationLodHandler {

        private boolean enabled = true;

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }
}
