/*
 * Bridges Bukkit entity and chunk events to the phantom creeper manager, its per-entity
 * controllers and the stats service. Each handler first asks the manager whether the event's
 * entity is one it controls, then forwards the event to it or cancels the event; other entities
 * pass through untouched. Settings are read through the supplier on every event, so a replaced
 * settings object takes effect on the next event. Two handlers share EntityDamageEvent: the
 * HIGHEST one adjusts damage before the MONITOR one reacts to the final outcome.
 */
package dev.che1s.phantomcreeper.listener;

import dev.che1s.phantomcreeper.config.PluginSettings;
import dev.che1s.phantomcreeper.mob.PhantomCreeperController;
import dev.che1s.phantomcreeper.mob.PhantomCreeperManager;
import dev.che1s.phantomcreeper.stats.StatsService;

import java.util.function.Supplier;

import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.ItemStack;

public final class CreatureListener implements Listener {
    private final PhantomCreeperManager manager;
    private final Supplier<PluginSettings> settings;
    private final StatsService stats;

    public CreatureListener(
            PhantomCreeperManager manager,
            Supplier<PluginSettings> settings,
            StatsService stats
    ) {
        this.manager = manager;
        this.settings = settings;
        this.stats = stats;
    }

    /**
     * MONITOR with ignoreCancelled means the tint is applied only for damage that survived every
     * other listener, including the adjustment made in onExplosionDamage.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        final PhantomCreeperController controller = this.manager.controller(event.getEntity());
        if (controller != null) {
            controller.damageTint();
        }
    }

    /**
     * HIGHEST lets the manager change explosion damage after normal-priority listeners but before
     * MONITOR listeners observe it.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onExplosionDamage(EntityDamageEvent event) {
        this.manager.adjustExplosionDamage(event);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDeath(EntityDeathEvent event) {
        final PhantomCreeperController controller = this.manager.controller(event.getEntity());
        if (controller == null) {
            return;
        }

        final PluginSettings.Combat combat = this.settings.get().combat();
        // A false result from the controller's death hook ends handling here, so no kill is
        // counted and no drops or experience are added.
        if (!controller.onDeath()) {
            return;
        }

        if (event.getEntity().getKiller() != null) {
            this.stats.incrementKills(event.getEntity().getKiller());
        }
        if (combat.phantomMembraneDrops() > 0) {
            event.getDrops().add(new ItemStack(Material.PHANTOM_MEMBRANE, combat.phantomMembraneDrops()));
        }
        if (combat.gunpowderDrops() > 0) {
            event.getDrops().add(new ItemStack(Material.GUNPOWDER, combat.gunpowderDrops()));
        }
        // Raises experience to the configured floor without lowering it: vanilla 5 with setting 10
        // gives 10, while vanilla 12 stays 12.
        event.setDroppedExp(Math.max(event.getDroppedExp(), combat.experience()));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerDeath(PlayerDeathEvent event) {
        // Only deaths the manager reports for this player's id raise the death count; all other
        // player deaths leave it unchanged.
        if (this.manager.consumeExplosionDeath(event.getEntity().getUniqueId())) {
            this.stats.incrementDeaths(event.getEntity());
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onCombust(EntityCombustEvent event) {
        // Cancelling keeps managed entities from catching fire through this event.
        if (this.manager.isManaged(event.getEntity())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onTarget(EntityTargetEvent event) {
        if (this.manager.isManaged(event.getEntity())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onChunkUnload(ChunkUnloadEvent event) {
        // With the safety option off, controlled entities are left in the unloading chunk.
        if (!this.settings.get().safety().removeOnChunkUnload()) {
            return;
        }
        for (final Entity entity : event.getChunk().getEntities()) {
            final PhantomCreeperController controller = this.manager.controller(entity);
            if (controller != null) {
                controller.removeWithModel();
            }
        }
    }
}
