/*
 * Spawns and tracks phantom creeper controllers, keyed by the UUID of their creeper carrier, and
 * rescales damage from managed explosions. Each spawn first reserves a slot in SpawnQuota, and
 * forget releases it when a controller leaves the map. withExplosionContext stores the explosion's
 * settings in a ThreadLocal while the explosion runs, so adjustExplosionDamage, called from damage
 * listeners on that same thread, can replace the damage. Players hit this way get a 500 ms entry
 * that consumeExplosionDeath reads once; a one-second timer and each new hit purge expired
 * entries. shutdown cancels that timer, closes every model, and empties both the map and the
 * quota.
 */
package dev.che1s.phantomcreeper.mob;

import dev.che1s.phantomcreeper.config.PluginSettings;
import dev.che1s.phantomcreeper.lang.Language;
import dev.che1s.phantomcreeper.model.PhantomModel;
import dev.che1s.phantomcreeper.scheduler.PlatformScheduler;
import dev.che1s.phantomcreeper.util.ExplosionMath;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

/** Owns controller lifetime, spawn quotas, model fallback and global collision helpers. */
public final class PhantomCreeperManager {
    private final JavaPlugin plugin;
    private final Supplier<PluginSettings> settings;
    private final Language language;
    private final PhantomModel model;
    private final NamespacedKey markerKey;
    /**
     * Entries are added only in spawnNow, and removed only by forget or cleared by shutdown.
     */
    private final Map<UUID, PhantomCreeperController> active = new ConcurrentHashMap<>();
    /**
     * Each value is an expiry time in epoch milliseconds, set 500 ms after the hit.
     */
    private final Map<UUID, Long> recentExplosionVictims = new ConcurrentHashMap<>();
    private final SpawnQuota spawnQuota = new SpawnQuota();
    /**
     * Being thread-local, a context is seen only by damage handling on the thread that runs the
     * explosion.
     */
    private final ThreadLocal<ExplosionContext> explosionContext = new ThreadLocal<>();
    private final PlatformScheduler.TaskHandle explosionCleanupTask;

    public enum SpawnSource { NATURAL, COMMAND }

    private record ExplosionContext(PluginSettings.Explosion settings, Location center) {}

    public PhantomCreeperManager(JavaPlugin plugin, Supplier<PluginSettings> settings,
                                 Language language, PhantomModel model) {
        this.plugin = plugin;
        this.settings = settings;
        this.language = language;
        this.model = model;
        this.markerKey = new NamespacedKey(plugin, "phantom_creeper");
        // A 20-tick delay and period runs the purge about once a second at the normal tick rate.
        this.explosionCleanupTask = PlatformScheduler.globalTimer(plugin, 20L, 20L, this::purgeExpiredExplosionVictims);
    }

    public PhantomCreeperController spawnNow(Location location, UUID preferredTarget) {
        return spawnNow(location, preferredTarget, SpawnSource.COMMAND);
    }

    /** Spawns one collision carrier in a loaded chunk, or returns null when that is not possible. */
    public PhantomCreeperController spawnNow(Location location, UUID preferredTarget, SpawnSource source) {
        var world = location.getWorld();
        // Chunk coordinates come from an arithmetic shift, which rounds toward negative infinity:
        // block x -17 gives chunk -2, not -1.
        if (world == null || !world.isChunkLoaded(location.getBlockX() >> 4, location.getBlockZ() >> 4)) return null;

        var current = settings.get();
        // maxTracked is clamped to at least 1, so a configured 0 still allows one tracked carrier;
        // the natural cap applies only to NATURAL spawns, so COMMAND spawns ignore it.
        if (!spawnQuota.reserve(source, Math.max(1, current.naturalSpawn().maxTracked()),
                current.naturalSpawn().maxActive())) return null;
        // This is assigned inside the try, so the catch below must release the reservation,
        // because no carrier exists yet.
        final Creeper carrier;
        try {
            // Vanilla AI is disabled; the controller supplies all target and movement decisions itself.
            carrier = world.spawn(location, Creeper.class, c -> {
                c.setAI(false);
                c.setGravity(false);
                c.setCollidable(false);
                c.setPersistent(false);
                c.setRemoveWhenFarAway(false);
                c.setCanPickupItems(false);
                c.setSilent(false);
                c.setFireTicks(0);
                c.setMaxHealth(current.combat().maxHealth());
                c.setHealth(current.combat().maxHealth());
                c.customName(language.component("creature.name", Map.of()));
                c.setCustomNameVisible(false);
                c.getPersistentDataContainer().set(markerKey, PersistentDataType.BYTE, (byte) 1);
                c.addScoreboardTag("phantomcreeper");
                c.setTarget(null);
                c.setIgnited(false);
                // Hide the bare carrier when no model is loaded and the fallback is not meant to be visible.
                if (!current.model().fallbackVisible() && !model.isLoaded()) c.setInvisible(true);
            });
        } catch (RuntimeException exception) {
            spawnQuota.release(source);
            plugin.getLogger().warning(language.plain("log.spawn-failed", Map.of("error", String.valueOf(exception.getMessage()))));
            return null;
        }
        try {
            // The controller is put into the map before start, so lookups through
            // controller(entity) work while it starts. A model is attached here only if one is
            // already loaded; otherwise onModelImported attaches it later.
            var controller = new PhantomCreeperController(plugin, this, carrier, settings, model, preferredTarget, source);
            active.put(carrier.getUniqueId(), controller);
            controller.start();
            if (model.isLoaded()) controller.attachModel();
            return controller;
        } catch (RuntimeException exception) {
            // A registered controller cleans up through its own removal; otherwise remove the carrier
            // and release the reservation here.
            var controller = active.get(carrier.getUniqueId());
            if (controller != null) {
                controller.removeWithModel();
            } else {
                carrier.remove();
                spawnQuota.release(source);
            }
            plugin.getLogger().warning(language.plain("log.spawn-failed", Map.of("error", String.valueOf(exception.getMessage()))));
            return null;
        }
    }

    public PhantomCreeperController controller(Entity entity) {
        return entity == null ? null : active.get(entity.getUniqueId());
    }
    public boolean isManaged(Entity entity) {
        // The PDC marker also identifies carriers that are not tracked in the active map.
        return entity != null && (active.containsKey(entity.getUniqueId())
                || entity.getPersistentDataContainer().has(markerKey, PersistentDataType.BYTE));
    }
    public int size() { return active.size(); }
    /** Natural spawn cap uses reservations, just like the tracked-entity resource limit. */
    public int naturalCount() { return Math.min(spawnQuota.naturalReservations(), active.size()); }
    public int naturalLimit() { return settings.get().naturalSpawn().maxActive(); }
    /**
     * playerId must be non-null, because equals is called on it.
     */
    public int countNear(UUID playerId) {
        int count = 0;
        for (var controller : active.values()) if (playerId.equals(controller.primaryTarget())) count++;
        return count;
    }
    public Collection<PhantomCreeperController> activeControllers() { return active.values(); }
    /**
     * ConcurrentHashMap has no defined order, so which controller comes back is arbitrary.
     */
    public PhantomCreeperController firstController() { return active.values().stream().findFirst().orElse(null); }

    /** Returns a deterministic steering vector away from other entity centres in the same world. */
    public Vector separationVector(PhantomCreeperController source, double radius) {
        var result = new Vector();
        var sourceLocation = source.cachedLocation();
        double radiusSquared = radius * radius;
        for (var other : active.values()) {
            // Controllers in another world are skipped, because their positions cannot be
            // compared.
            if (other == source || !other.sharesWorld(source)) continue;
            var otherLocation = other.cachedLocation();
            var away = sourceLocation.toVector().subtract(otherLocation.toVector());
            double distanceSquared = away.lengthSquared();
            // Each neighbour inside the radius adds a push that grows as it gets closer, weighted
            // by (radius - distance) / radius: with radius 4 and distance 1 the weight is 0.75,
            // falling to 0 at the edge.
            if (distanceSquared >= radiusSquared) continue;
            // When two centres coincide, the direction cannot come from their difference. The UUID
            // hash, read as degrees, picks a fixed horizontal direction instead, so each carrier
            // is always pushed the same way, at a weight of nearly 1.
            if (distanceSquared < 1.0E-6) {
                double angle = source.entity().getUniqueId().hashCode() * (Math.PI / 180.0);
                away = new Vector(Math.cos(angle), 0.0, Math.sin(angle));
            } else {
                away.normalize();
            }
            // The max guard keeps the square root away from negative input.
            double distance = Math.sqrt(Math.max(distanceSquared, 0D));
            result.add(away.multiply((radius - distance) / radius));
        }
        return result;
    }

    /** Exposes explosion parameters to damage listeners in the same synchronous listener chain. */
    public void withExplosionContext(PluginSettings.Explosion settings, Location center, Runnable explosionAction) {
        // The previous context is saved and restored in finally, so a nested call unwinds to the
        // outer explosion's context even if the action throws.
        var previous = explosionContext.get();
        // The centre is cloned, so a caller that later changes its Location does not move the
        // stored centre.
        explosionContext.set(new ExplosionContext(settings, center.clone()));
        try {
            explosionAction.run();
        } finally {
            if (previous == null) explosionContext.remove();
            else explosionContext.set(previous);
        }
    }

    /** Replaces the vanilla explosion damage with the configured falloff while an explosion context is active. */
    public void adjustExplosionDamage(EntityDamageEvent event) {
        var context = explosionContext.get();
        if (context == null || (event.getCause() != EntityDamageEvent.DamageCause.ENTITY_EXPLOSION
                && event.getCause() != EntityDamageEvent.DamageCause.BLOCK_EXPLOSION)) return;
        var entityLocation = event.getEntity().getLocation();
        // Location.distance throws for locations in different worlds, so the world check has to
        // come first.
        if (!entityLocation.getWorld().equals(context.center().getWorld())) return;
        double distance = entityLocation.distance(context.center());
        // The damage is set outright from ExplosionMath, using the configured damage, radius and
        // falloff and this entity's distance from the centre.
        event.setDamage(ExplosionMath.damageAtDistance(context.settings().damage(), context.settings().radius(),
                context.settings().damageFalloff(), distance));
        if (event.getEntity() instanceof Player player) {
            long now = System.currentTimeMillis();
            // Purging on every write keeps the map bounded between timer runs.
            purgeExpiredExplosionVictims(now);
            recentExplosionVictims.put(player.getUniqueId(), now + 500L);
        }
    }

    /** Consumes the player's entry and reports whether a managed explosion hit them within the last 500 ms. */
    public boolean consumeExplosionDeath(UUID playerId) {
        // The entry is removed even when it has expired, so each hit is reported at most once.
        Long expiresAt = recentExplosionVictims.remove(playerId);
        return expiresAt != null && expiresAt >= System.currentTimeMillis();
    }

    /**
     * The two-argument remove only succeeds when the UUID still maps to this same controller, so a
     * stale controller cannot evict another entry or release its slot.
     */
    public void forget(PhantomCreeperController controller) {
        // Releases the quota only once, even if called repeatedly for the same controller.
        if (active.remove(controller.entity().getUniqueId(), controller)) spawnQuota.release(controller.spawnSource());
    }
    public void onModelImported() {
        plugin.getLogger().info(language.plain("model.loaded", Map.of("engine", model.backendName(), "model", settings.get().model().name())));
        // attachModel is scheduled on each carrier's own entity scheduler instead of being called
        // from this thread.
        for (var controller : active.values()) PlatformScheduler.runOnEntity(plugin, controller.entity(), controller::attachModel);
    }
    /**
     * Nothing is removed from the map here; removal is only scheduled, and each task runs later on
     * its entity's scheduler.
     */
    public void removeAll() {
        for (var controller : active.values()) {
            PlatformScheduler.runOnEntity(plugin, controller.entity(), controller::removeWithModel);
        }
    }

    public void reattachAll() {
        for (var controller : active.values()) {
            PlatformScheduler.runOnEntity(plugin, controller.entity(), controller::reattachModel);
        }
    }

    /**
     * Models are closed directly instead of through the scheduler, and the map and quota are then
     * reset outright, so no per-controller release happens.
     */
    public void shutdown() {
        explosionCleanupTask.cancel();
        for (var controller : active.values()) {
            controller.closeModel();
        }
        active.clear();
        spawnQuota.reset();
    }

    /** Drops expired explosion victim entries. */
    private void purgeExpiredExplosionVictims() {
        purgeExpiredExplosionVictims(System.currentTimeMillis());
    }

    private void purgeExpiredExplosionVictims(long now) {
        // An entry expiring exactly at now is kept, matching the >= test in consumeExplosionDeath.
        recentExplosionVictims.entrySet().removeIf(entry -> entry.getValue() < now);
    }
}
