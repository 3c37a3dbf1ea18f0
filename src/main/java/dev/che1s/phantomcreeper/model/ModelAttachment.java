/*
 * Per-entity handle on a rendered model: hitbox count, damage tint, head and location updates,
 * validity and release.
 */
package dev.che1s.phantomcreeper.model;

import org.bukkit.Location;

public interface ModelAttachment {

    int hitboxCount();

    void damageTint();

    void setHeadRotation(float yaw, float pitch);

    void setPatrolHeadLocked(boolean locked);

    void updateLocation(Location location);

    boolean isValid();

    void close();
}
