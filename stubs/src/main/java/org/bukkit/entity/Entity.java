// Stand-in for Paper's API: an entity in the world (a class here, not an interface).
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

public class Entity {
    private final UUID uniqueId;
    private final EntityType type;
    private final Set<String> scoreboardTags = new HashSet<>();
    private final PersistentDataContainer persistentData = new PersistentDataContainer();
    private Location location;
    private Component customName;
    private int fireTicks;
    private boolean invulnerable;
    private boolean invisible;
    private boolean removed;

    protected Entity(Location location, EntityType type, UUID uniqueId) {
        this.location = location;
        this.type = type;
        this.uniqueId = uniqueId;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public EntityType getType() {
        return type;
    }

    public String getName() {
        // Without a custom name this gives the enum constant, such as CREEPER, whereas Paper gives
        // the entity's display name.
        return customName == null ? type.name() : PlainTextComponentSerializer.plainText().serialize(customName);
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    public float getYaw() {
        return location.getYaw();
    }

    public boolean teleport(Location target) {
        location = target.clone();
        return true;
    }

    public CompletableFuture<Boolean> teleportAsync(Location target) {
        return CompletableFuture.completedFuture(teleport(target));
    }

    public void setRotation(float yaw, float pitch) {
        location.setYaw(yaw);
        location.setPitch(pitch);
    }

    /**
     * Empty in this stub, as are setGravity, setSilent, setPersistent and setCustomNameVisible;
     * Paper applies each to the entity.
     */
    public void setVelocity(Vector velocity) {
    }

    public int getFireTicks() {
        return fireTicks;
    }

    public void setFireTicks(int fireTicks) {
        this.fireTicks = fireTicks;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public boolean isInvisible() {
        return invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public void setGravity(boolean gravity) {
    }

    public void setSilent(boolean silent) {
    }

    public void setPersistent(boolean persistent) {
    }

    public void customName(Component customName) {
        this.customName = customName;
    }

    public void setCustomNameVisible(boolean visible) {
    }

    public boolean addScoreboardTag(String tag) {
        return scoreboardTags.add(tag);
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return persistentData;
    }

    /**
     * A new scheduler on every call here, whereas Paper returns the entity's own scheduler each
     * time.
     */
    public EntityScheduler getScheduler() {
        return new EntityScheduler(this);
    }

    public boolean isDead() {
        return removed;
    }

    public boolean isValid() {
        return !isDead();
    }

    public void remove() {
        removed = true;
        getWorld().removeEntity(this);
    }
}
