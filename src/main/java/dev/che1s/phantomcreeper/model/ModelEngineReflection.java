/*
 * Reaches into ModelEngine internals by reflection for the two fallbacks the backend uses:
 * registering an active model when addModel returned empty, and starting an animation when
 * playAnimation returned null. Named declared fields are resolved once per runtime class through a
 * ClassValue and kept as an immutable map; field turns a missing entry into NoSuchFieldException.
 * addModelWithoutEvent prepares the model, stores it, sets the hitboxes and then fires
 * ModelSetupEvent itself.
 */
package dev.che1s.phantomcreeper.model;

import com.ticxo.modelengine.api.ModelEngineAPI;
import com.ticxo.modelengine.api.animation.property.IAnimationProperty;
import com.ticxo.modelengine.api.animation.property.SimpleProperty;
import com.ticxo.modelengine.api.entity.Hitbox;
import com.ticxo.modelengine.api.entity.data.BukkitEntityData;
import com.ticxo.modelengine.api.events.ModelSetupEvent;
import com.ticxo.modelengine.api.model.ActiveModel;
import com.ticxo.modelengine.api.model.ModeledEntity;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.joml.Vector3fc;

final class ModelEngineReflection {
    /**
     * getDeclaredField only sees fields declared on the exact runtime class, not inherited ones,
     * so a name declared in a superclass ends up missing from the map.
     */
    private static final ClassValue<Map<String, Field>> FIELDS = new ClassValue<>() {
        @Override
        protected Map<String, Field> computeValue(Class<?> type) {
            Map<String, Field> fields = new HashMap<>();
            for (String name : new String[]{"models", "cachedModels", "lastHitboxOverride", "properties"}) {
                try {
                    Field field = type.getDeclaredField(name);
                    field.setAccessible(true);
                    fields.put(name, field);
                } catch (NoSuchFieldException ignored) {
                    // Missing fields are reported when they are looked up.
                }
            }
            return Map.copyOf(fields);
        }
    };

    private ModelEngineReflection() {
    }

    static void addModelWithoutEvent(ModeledEntity modeled, ActiveModel active)
            throws ReflectiveOperationException {
        var blueprint = active.getBlueprint();
        // The model is unmarked as removed, bound to the modeled entity, generated and made the
        // main hitbox before it is stored, so it is complete when stored.
        active.setRemoved(false);
        active.setModeledEntity(modeled);
        active.generateModel();
        active.setMainHitbox(true);
        ((Map<String, ActiveModel>) field(modeled.getClass(), "models").get(modeled))
                .put(blueprint.getName(), active);
        // The cached model view is cleared and this model becomes the hitbox override, so the
        // entity's state reflects the newly inserted model.
        field(modeled.getClass(), "cachedModels").set(modeled, null);
        field(modeled.getClass(), "lastHitboxOverride").set(modeled, active);
        var mainHitbox = blueprint.getMainHitbox();
        if (mainHitbox != null) {
            // The cull hitbox uses the model scale; the Bukkit hitbox, set only for Bukkit entity
            // data, uses the hitbox scale.
            modeled.getBase().getData().setCullHitbox(scaledHitbox(mainHitbox, active.getScale()));
            if (modeled.getBase().getData() instanceof BukkitEntityData data) {
                data.setHitbox(scaledHitbox(mainHitbox, active.getHitboxScale()));
            }
        }
        // Fired last, once the model is stored and its hitboxes are set.
        ModelEngineAPI.callEvent(new ModelSetupEvent(modeled, active));
    }

    static IAnimationProperty startAnimation(ActiveModel active, String name, boolean override) {
        var handler = active.getAnimationHandler();
        IAnimationProperty property = handler.playAnimation(name, 0D, 0D, 1D, override);
        if (property != null) {
            return property;
        }
        // Fallback: builds the property straight from the blueprint animation and inserts it into
        // the handler's property map under its name.
        var blueprintAnimation = active.getBlueprint().getAnimationOrRef(name);
        if (blueprintAnimation == null) {
            return null;
        }
        property = new SimpleProperty(active, blueprintAnimation, 0D, 0D, 1D);
        try {
            ((Map<String, IAnimationProperty>) field(handler.getClass(), "properties").get(handler))
                    .put(property.getName(), property);
            return property;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Any reflective or runtime failure yields null, the same result as an unknown
            // animation.
            return null;
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = FIELDS.get(type).get(name);
        if (field == null) {
            throw new NoSuchFieldException(type.getName() + '#' + name);
        }
        return field;
    }

    /**
     * Width and depth scale by x and z, height and eye height by y; for example a 1 × 2 × 1 box
     * with eye height 1.5 at scale (2, 0.5, 2) becomes 2 × 1 × 2 with eye height 0.75.
     */
    private static Hitbox scaledHitbox(Hitbox hitbox, Vector3fc scale) {
        return new Hitbox(hitbox.getWidth() * scale.x(), hitbox.getHeight() * scale.y(),
                hitbox.getDepth() * scale.z(), hitbox.getEyeHeight() * scale.y());
    }
}
