// Stand-in for Paper's API: an entity with health that can be hurt and die.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.ItemStack;

public class LivingEntity extends Entity {
    private final double eyeHeight;
    private double maxHealth;
    private double health;
    private Player killer;

    protected LivingEntity(Location location, EntityType type, UUID uniqueId, double maxHealth, double eyeHeight) {
        super(location, type, uniqueId);
        this.maxHealth = maxHealth;
        this.health = maxHealth;
        this.eyeHeight = eyeHeight;
    }

    public double getHealth() {
        return health;
    }

    public void setHealth(double health) {
        // Clamps out-of-range health into 0..max, where Bukkit's setHealth throws
        // IllegalArgumentException.
        this.health = Math.max(0, Math.min(maxHealth, health));
    }

    public double getMaxHealth() {
        return maxHealth;
    }

    public void setMaxHealth(double maxHealth) {
        this.maxHealth = maxHealth;
        health = Math.min(health, maxHealth);
    }

    /**
     * Ignored here, as are the next three setters, while Paper applies them to the mob.
     */
    public void setAI(boolean ai) {
    }

    public void setCollidable(boolean collidable) {
    }

    public void setRemoveWhenFarAway(boolean remove) {
    }

    public void setCanPickupItems(boolean pickup) {
    }

    public Location getEyeLocation() {
        return getLocation().add(0, eyeHeight, 0);
    }

    public boolean hasLineOfSight(Entity other) {
        // Compares worlds only; Paper also checks for blocks standing between the two entities.
        return other.getWorld() == getWorld();
    }

    public Player getKiller() {
        return killer;
    }

    @Override
    public boolean isDead() {
        return super.isDead() || health <= 0;
    }

    public void damage(double amount) {
        damage(amount, null);
    }

    public void damage(double amount, Entity source) {
        hurt(source == null
                ? new EntityDamageEvent(this, EntityDamageEvent.DamageCause.CUSTOM, amount)
                : new EntityDamageByEntityEvent(source, this, EntityDamageEvent.DamageCause.ENTITY_ATTACK, amount));
    }

    public void hurt(EntityDamageEvent event) {
        if (!isValid() || isInvulnerable() || this instanceof HumanEntity human && human.getGameMode() != GameMode.SURVIVAL
                && human.getGameMode() != GameMode.ADVENTURE) {
            return;
        }
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled() || !isValid()) {
            return;
        }
        if (event instanceof EntityDamageByEntityEvent byEntity && byEntity.getDamager() instanceof Player player) {
            killer = player;
        }
        setHealth(health - event.getFinalDamage());
        Bukkit.getServer().print(String.format(Locale.ROOT, "[Server] %s took %.1f damage (%s), health %.1f/%.1f",
                getName(), event.getFinalDamage(), event.getCause(), health, maxHealth));
        if (health <= 0) {
            die();
        }
    }

    private void die() {
        List<ItemStack> drops = new ArrayList<>();
        EntityDeathEvent event = this instanceof Player player
                ? new PlayerDeathEvent(player, drops, 0)
                : new EntityDeathEvent(this, drops, 5);
        Bukkit.getPluginManager().callEvent(event);
        Bukkit.getServer().print("[Server] " + getName() + " died" + (killer == null ? "" : ", killed by " + killer.getName())
                + ", drops " + drops + ", experience " + event.getDroppedExp());
        if (this instanceof Player player) {
            // Respawns at once, whereas a Paper player stays dead until respawning.
            player.respawn();
        } else if (!super.isDead()) {
            remove();
        }
    }
}
