// Stand-in for ModelEngine's API: an invisible base entity that a model rides, with its own health.
package com.ticxo.modelengine.api.entity;

import com.ticxo.modelengine.api.entity.data.BukkitEntityData;
import com.ticxo.modelengine.api.nms.entity.HitboxEntity;

import org.bukkit.Location;
import org.bukkit.entity.HumanEntity;

public class Dummy<T> {

    private final T original;
    private final BukkitEntityData data = new BukkitEntityData();
    private Location location;
    private boolean detectingPlayers;
    private boolean visible = true;
    private float yBodyRot;
    private float yHeadRot;
    private float xHeadRot;
    private float health = 20F;

    public Dummy() {
        this(null);
    }

    public Dummy(T original) {
        this.original = original;
    }

    public T getOriginal() {
        return original;
    }

    public BukkitEntityData getData() {
        return data;
    }

    public Location getLocation() {
        return location;
    }

    public void syncLocation(Location location) {
        this.location = location;
    }

    public void setDetectingPlayers(boolean detectingPlayers) {
        this.detectingPlayers = detectingPlayers;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setYBodyRot(float yBodyRot) {
        this.yBodyRot = yBodyRot;
    }

    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    public void setXHeadRot(float xHeadRot) {
        this.xHeadRot = xHeadRot;
    }

    public boolean isAlive() {
        return health > 0;
    }

    public boolean isRemoved() {
        return !isAlive();
    }

    public float getHealth() {
        return health;
    }

    public float getMaxHealth() {
        return 20F;
    }

    public boolean hurt(HumanEntity source, Object projectile, float damage) {
        health = Math.max(0F, health - damage);
        return true;
    }

    public boolean hurt(HitboxEntity hitbox, HumanEntity source, Object projectile, float damage) {
        return hurt(source, projectile, damage);
    }
}
