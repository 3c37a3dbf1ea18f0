/*
 * Runs one flying creeper from a tick task on its entity. Each tick copies position, health and
 * hitbox count into volatile fields for the status getters, and clears the creeper's fire, own
 * target and ignition. It then retries a missing model and chooses between hovering, approaching
 * and fusing. Movement goes to FlightController, the countdown to FuseController and sounds to
 * CreatureSoundController. Death, removal and detonation all guard on the closing flag: whichever
 * sets it first cancels the task, closes the model and makes the manager forget this controller,
 * and the later ones do nothing. Nothing runs until start is called.
 */
package dev.che1s.phantomcreeper.mob;

import dev.che1s.phantomcreeper.config.PluginSettings;
import dev.che1s.phantomcreeper.model.ModelAttachment;
import dev.che1s.phantomcreeper.model.PhantomModel;
import dev.che1s.phantomcreeper.scheduler.PlatformScheduler;
import dev.che1s.phantomcreeper.util.MovementMath;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class PhantomCreeperController {
    private enum State {
        HOVER,
        APPROACH,
        FUSE
    }

    private final JavaPlugin plugin;
    private final PhantomCreeperManager manager;
    private final Creeper entity;
    private final Supplier<PluginSettings> settings;
    private final PhantomModel model;
    private final PhantomCreeperManager.SpawnSource spawnSource;
    private final Location home;
    private final World world;
    private final UUID worldId;
    /**
     * Set once through compareAndSet and never reset.
     */
    private final AtomicBoolean closing = new AtomicBoolean();
    private final TargetSelector targetSelector;
    private final FlightController flightController;
    private final FuseController fuseController = new FuseController();
    private final CreatureSoundController soundController = new CreatureSoundController();

    /**
     * Null until start, and nulled again by cancelTask.
     */
    private PlatformScheduler.TaskHandle tickTask;
    private ModelAttachment modelAttachment;
    private State state = State.HOVER;
    private UUID targetId;
    private int ageTicks;
    private int modelRetryTicks;
    /**
     * Volatile so that status getters called from other threads see the latest tick's values
     * without touching the entity.
     */
    private volatile double trackedX;
    private volatile double trackedY;
    private volatile double trackedZ;
    private volatile int trackedHitboxes;
    private volatile double trackedHealth;
    private volatile double trackedMaxHealth;

    PhantomCreeperController(
            JavaPlugin plugin,
            PhantomCreeperManager manager,
            Creeper entity,
            Supplier<PluginSettings> settings,
            PhantomModel model,
            UUID preferredTarget,
            PhantomCreeperManager.SpawnSource spawnSource) {
        this.plugin = plugin;
        this.manager = manager;
        this.entity = entity;
        this.settings = settings;
        this.model = model;
        this.spawnSource = spawnSource;
        // The spawn point becomes the patrol anchor, cloned so it is this controller's own copy.
        this.home = entity.getLocation().clone();
        this.world = entity.getWorld();
        this.worldId = world.getUID();
        this.trackedX = entity.getLocation().getX();
        this.trackedY = entity.getLocation().getY();
        this.trackedZ = entity.getLocation().getZ();
        this.targetId = preferredTarget;
        this.targetSelector = new TargetSelector(entity);
        // The lambda reads modelAttachment at call time, so flight always sees the current
        // attachment after a reattach or close.
        this.flightController = new FlightController(this, manager, entity, () -> modelAttachment, home);
    }

    public void start() {
        // Delay 1 and period 1 run tick once every tick, starting on the next one.
        tickTask = PlatformScheduler.timerOnEntity(plugin, entity, 1L, 1L, this::tick);
    }

    public Creeper entity() {
        return entity;
    }

    public PhantomCreeperManager.SpawnSource spawnSource() {
        return spawnSource;
    }

    public UUID primaryTarget() {
        return targetId;
    }

    public String positionStatus() {
        return String.format(Locale.ROOT, "%.1f, %.1f, %.1f", trackedX, trackedY, trackedZ);
    }

    public String velocityStatus() {
        return String.format(Locale.ROOT, "%.2f", flightController.trackedSpeed());
    }

    public String healthStatus() {
        return String.format(Locale.ROOT, "%.1f/%.1f", trackedHealth, trackedMaxHealth);
    }

    public int hitboxCount() {
        return trackedHitboxes;
    }

    /**
     * Built from the cached coordinates, so callers never read the entity directly.
     */
    public Location cachedLocation() {
        return new Location(world, trackedX, trackedY, trackedZ);
    }

    public boolean sharesWorld(PhantomCreeperController other) {
        return worldId.equals(other.worldId);
    }

    void attachModel() {
        if (closing.get() || !entity.isValid()) {
            return;
        }
        // Returns early when a valid model is already attached. If attach returns null, the tick
        // loop keeps counting and retries.
        if (modelAttachment != null && modelAttachment.isValid()) {
            return;
        }
        modelAttachment = model.attach(entity);
        if (modelAttachment != null) {
            modelRetryTicks = 0;
            // The entity is hidden only once a model exists. While the model is missing, tick sets
            // visibility from fallbackVisible instead.
            entity.setInvisible(true);
            modelAttachment.setPatrolHeadLocked(true);
            modelAttachment.setHeadRotation(entity.getYaw(), 0F);
        }
    }

    public void damageTint() {
        if (modelAttachment != null && modelAttachment.isValid()) {
            modelAttachment.damageTint();
        }
    }

    public boolean onDeath() {
        // Returns false when another closing path has already run, so the caller can tell which
        // path won.
        if (!closing.compareAndSet(false, true)) {
            return false;
        }
        cancelTask();
        closeModel();
        manager.forget(this);
        model.playDeathEffect(entity.getLocation());
        entity.remove();
        return true;
    }

    public void removeWithModel() {
        if (!closing.compareAndSet(false, true)) {
            return;
        }
        cancelTask();
        closeModel();
        manager.forget(this);
        if (entity.isValid()) {
            entity.remove();
        }
    }

    public void closeModel() {
        // The field is cleared before closing, so the flight supplier sees null at once.
        ModelAttachment current = modelAttachment;
        modelAttachment = null;
        if (current != null && current.isValid()) {
            current.close();
        }
    }

    public void reattachModel() {
        if (closing.get() || !entity.isValid()) {
            return;
        }
        closeModel();
        attachModel();
    }

    private void tick() {
        // The task also stops itself when the entity becomes invalid through any other path.
        if (closing.get() || !entity.isValid()) {
            cancelTask();
            return;
        }

        PluginSettings current = settings.get();
        ageTicks++;
        Location observed = entity.getLocation();
        trackedX = observed.getX();
        trackedY = observed.getY();
        trackedZ = observed.getZ();
        trackedHealth = entity.getHealth();
        trackedMaxHealth = entity.getMaxHealth();
        trackedHitboxes = modelAttachment != null && modelAttachment.isValid() ? modelAttachment.hitboxCount() : 0;

        if (entity.getFireTicks() > 0) {
            entity.setFireTicks(0);
        }
        if (entity.getTarget() != null) {
            entity.setTarget(null);
        }
        if (entity.isIgnited()) {
            entity.setIgnited(false);
        }

        // Zero or negative disables despawning. A value of 1200 removes the creature on its 1200th
        // tick.
        if (current.safety().despawnAfterTicks() > 0 && ageTicks >= current.safety().despawnAfterTicks()) {
            removeWithModel();
            return;
        }

        if (modelAttachment == null || !modelAttachment.isValid()) {
            entity.setInvisible(!current.model().fallbackVisible());
            modelRetryTicks++;
            // While no valid model exists, attachModel runs on every 20th consecutive tick.
            if (modelRetryTicks >= 20) {
                modelRetryTicks = 0;
                attachModel();
            }
        }
        // Flight sounds stop while the fuse burns.
        if (state != State.FUSE) {
            soundController.tickFlight(entity.getWorld(), entity.getLocation());
        }

        // A stored target is kept only if the selector still resolves it. A new one is searched
        // for only outside FUSE, so losing the target while fusing ends the fuse.
        Player target = targetSelector.resolve(targetId, current);
        if (target == null) {
            targetId = null;
        }
        if (state != State.FUSE && target == null) {
            target = targetSelector.find(current);
            targetId = target == null ? null : target.getUniqueId();
        }

        // The fuse keeps burning only while the target exists within fuseCancelRadius. Otherwise
        // it is cancelled, and normal flight resumes on the next tick.
        if (state == State.FUSE) {
            if (target != null && withinFuseCancelRange(target, current)) {
                tickFuse(target, current);
            } else {
                cancelFuse(target);
            }
            return;
        }

        if (target != null && isTriggered(target, current.combat().triggerRadius())) {
            beginFuse(current, target);
            return;
        }

        if (target == null) {
            state = State.HOVER;
            flightController.patrol(current, ageTicks);
        } else {
            state = State.APPROACH;
            flightController.approach(target, current, ageTicks);
        }
    }

    private boolean isTriggered(Player target, double radius) {
        Location at = entity.getLocation();
        Location other = target.getLocation();
        return MovementMath.withinTrigger(
                at.getX() - other.getX(),
                (at.getY() + 1.0) - (other.getY() + 1.0),
                at.getZ() - other.getZ(),
                radius);
    }

    private void beginFuse(PluginSettings current, Player target) {
        state = State.FUSE;
        targetId = target.getUniqueId();
        fuseController.start(target, current.combat().fuseTicks());
        // Facing happens before stop, so the creature hangs in place looking at the player while
        // primed.
        flightController.faceTarget(target);
        flightController.stop();
        soundController.playPrimed(entity.getWorld(), entity.getLocation());
    }

    private void tickFuse(Player target, PluginSettings current) {
        flightController.stop();
        if (target != null) {
            flightController.faceTarget(target);
        }
        if (fuseController.advance()) {
            detonate(current);
        }
    }

    private boolean withinFuseCancelRange(Player target, PluginSettings current) {
        double cancelRadius = current.combat().fuseCancelRadius();
        return entity.getLocation().distanceSquared(target.getLocation()) <= cancelRadius * cancelRadius;
    }

    private void cancelFuse(Player target) {
        fuseController.cancel();
        flightController.stop();
        // A null target drops the creature to HOVER. A target that has only moved out of range is
        // kept and approached again.
        if (target == null) {
            state = State.HOVER;
            targetId = null;
        } else {
            state = State.APPROACH;
            targetId = target.getUniqueId();
        }
    }

    private void detonate(PluginSettings current) {
        // Sharing the closing flag means detonation cannot follow death or removal, and they
        // become no-ops after it.
        if (!closing.compareAndSet(false, true)) {
            return;
        }
        World world = entity.getWorld();
        Location center = entity.getLocation().clone().add(0, 1, 0);
        PluginSettings.Explosion explosion = current.combat().explosion();
        // Unless damageSelf is set, the creature is made invulnerable before its own blast.
        if (!explosion.damageSelf()) {
            entity.setInvulnerable(true);
        }
        // The explosion runs inside the manager's context for this explosion and centre, one block
        // above the feet, with the entity as source. The power is half the configured radius, so a
        // radius of 6 gives 3.
        manager.withExplosionContext(explosion, center, () -> world.createExplosion(
                center,
                (float) (explosion.radius() / 2.0),
                explosion.setFire(),
                explosion.breakBlocks(),
                entity));
        // Cleanup happens after the blast, in the same order as removeWithModel.
        cancelTask();
        closeModel();
        manager.forget(this);
        if (entity.isValid()) {
            entity.remove();
        }
    }

    private void cancelTask() {
        PlatformScheduler.TaskHandle current = tickTask;
        tickTask = null;
        if (current != null) {
            current.cancel();
        }
    }
}
