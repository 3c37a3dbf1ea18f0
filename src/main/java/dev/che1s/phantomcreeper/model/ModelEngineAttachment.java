/*
 * Wraps a ModelEngine modeled entity and its active model around a living carrier, so the plugin
 * can drive rotation, the hurt tint, location and teardown through ModelAttachment. The
 * constructor derives a fixed patrol pitch from the blueprint's "body" bone and locks model
 * rotation. setHeadRotation pushes yaw and pitch to the modeled entity, the active model's locked
 * rotations and the dummy. CarrierDummy forwards liveness, health and hitbox damage to the real
 * carrier.
 */
package dev.che1s.phantomcreeper.model;

import com.ticxo.modelengine.api.entity.Dummy;
import com.ticxo.modelengine.api.generator.blueprint.BlueprintBone;
import com.ticxo.modelengine.api.model.ActiveModel;
import com.ticxo.modelengine.api.model.ModeledEntity;
import com.ticxo.modelengine.api.model.bone.ModelBone;
import com.ticxo.modelengine.api.nms.entity.HitboxEntity;

import org.bukkit.Location;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.LivingEntity;

final class ModelEngineAttachment implements ModelAttachment {
    private final ModeledEntity modeled;
    private final ActiveModel active;
    private final Dummy<LivingEntity> dummy;
    /**
     * Negated x of the "body" bone's local rotation, for example 0.3 becomes -0.3, or 0 when the
     * model has no such bone.
     */
    private final float patrolHeadPitch;
    private boolean patrolHeadLocked;

    ModelEngineAttachment(ModeledEntity modeled, ActiveModel active, Dummy<LivingEntity> dummy) {
        this.modeled = modeled;
        this.active = active;
        this.dummy = dummy;
        this.patrolHeadPitch = active.getBone("body").map(ModelBone::getBlueprintBone)
                .map(BlueprintBone::getLocalRotation).map(rotation -> -rotation.x).orElse(0F);
        // Runs after the backend's attach has unlocked rotation, so every attachment starts locked
        // and takes its angles from the setLocked calls in setHeadRotation.
        active.setModelRotationLocked(true);
    }

    @Override
    public int hitboxCount() {
        return active.isMainHitbox() ? 1 : 0;
    }

    @Override
    public void damageTint() {
        modeled.markHurt();
    }

    @Override
    public void setHeadRotation(float yaw, float pitch) {
        modeled.setYBodyRot(yaw);
        modeled.setYHeadRot(yaw);
        modeled.setXHeadRot(pitch);
        active.setLockedYBodyRot(yaw);
        active.setLockedYHeadRot(yaw);
        // While the patrol lock is on, only the model's locked pitch is held at patrolHeadPitch;
        // the modeled entity and the dummy still get the live pitch.
        active.setLockedXHeadRot(patrolHeadLocked ? patrolHeadPitch : pitch);
        if (dummy != null) {
            dummy.setYBodyRot(yaw);
            dummy.setYHeadRot(yaw);
            dummy.setXHeadRot(pitch);
        }
    }

    @Override
    public void setPatrolHeadLocked(boolean locked) {
        patrolHeadLocked = locked;
        // The flag takes effect on the next setHeadRotation call, not immediately.
        active.setLockPitch(false);
    }

    @Override
    public void updateLocation(Location location) {
        if (dummy != null) {
            dummy.syncLocation(location);
        }
    }

    @Override
    public boolean isValid() {
        return !modeled.isDestroyed() && !active.isDestroyed();
    }

    @Override
    public void close() {
        destroy(modeled, active);
    }

    /**
     * Each half is skipped when already destroyed, so a repeated call does nothing more; the
     * backend also uses it for models it never wrapped.
     */
    static void destroy(ModeledEntity modeled, ActiveModel active) {
        if (!modeled.isDestroyed()) {
            modeled.removeModel(active.getBlueprint().getName());
            modeled.markRemoved();
            modeled.destroy();
        }
        if (!active.isDestroyed()) {
            active.destroy();
        }
    }

    static final class CarrierDummy extends Dummy<LivingEntity> {
        private final LivingEntity carrier;

        CarrierDummy(LivingEntity carrier) {
            super(carrier);
            this.carrier = carrier;
            // Syncs once at construction so the model starts at the carrier's position before any
            // updateLocation call.
            syncLocation(carrier.getLocation());
        }

        public boolean isAlive() {
            return carrier.isValid() && !carrier.isDead();
        }

        public boolean isRemoved() {
            // A dead carrier that is still valid counts as neither alive nor removed.
            return !carrier.isValid();
        }

        public float getHealth() {
            return (float) carrier.getHealth();
        }

        public float getMaxHealth() {
            return (float) carrier.getMaxHealth();
        }

        public boolean hurt(HumanEntity source, Object projectile, float damage) {
            return hurtCarrier(source, damage);
        }

        public boolean hurt(HitboxEntity hitbox, HumanEntity source, Object projectile, float damage) {
            return hurtCarrier(source, damage);
        }

        /**
         * Both hurt overloads ignore the hitbox and projectile; damage reaches the carrier only
         * while it is alive, otherwise false is returned.
         */
        private boolean hurtCarrier(HumanEntity source, float damage) {
            if (!isAlive()) {
                return false;
            }
            carrier.damage(damage, source);
            return true;
        }
    }
}
