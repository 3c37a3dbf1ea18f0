/*
 * Moves a creeper through the air by working out a steering vector, blending it with the previous
 * velocity through MovementMath.steer, and teleporting the entity by that step each tick. approach
 * aims at a height above a player and curves sideways while far away. patrol circles the home
 * point, or flies straight back once it strays past the leash distance. Both add a push away from
 * nearby creatures taken from the manager. The blended velocity carries over between calls in
 * flightVelocity, so stop resets it. The model attachment is fetched through the supplier on every
 * use because the owner can replace it or set it to null.
 */
package dev.che1s.phantomcreeper.mob;

import dev.che1s.phantomcreeper.config.PluginSettings;
import dev.che1s.phantomcreeper.model.ModelAttachment;
import dev.che1s.phantomcreeper.scheduler.PlatformScheduler;
import dev.che1s.phantomcreeper.util.MovementMath;

import java.util.function.Supplier;

import org.bukkit.Location;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

final class FlightController {
    private final PhantomCreeperController owner;
    private final PhantomCreeperManager manager;
    private final Creeper entity;
    private final Supplier<ModelAttachment> attachment;
    private final Location home;

    /**
     * Gives each creature a random starting phase on its patrol circle.
     */
    private double orbitAngle = Math.random() * Math.PI * 2;
    private Vector flightVelocity = new Vector();
    /**
     * Volatile so that status reads on another thread see the last value written by fly.
     */
    private volatile double trackedSpeed;

    FlightController(
            PhantomCreeperController owner,
            PhantomCreeperManager manager,
            Creeper entity,
            Supplier<ModelAttachment> attachment,
            Location home) {
        this.owner = owner;
        this.manager = manager;
        this.entity = entity;
        this.attachment = attachment;
        this.home = home;
    }

    double trackedSpeed() {
        return trackedSpeed;
    }

    void approach(Player target, PluginSettings current, int ageTicks) {
        Location location = entity.getLocation();
        Location targetLocation = target.getLocation();
        double horizontalDistance = Math.hypot(location.getX() - targetLocation.getX(), location.getZ() - targetLocation.getZ());
        // Closeness uses horizontal distance only, so a player far below still counts as close and
        // switches to strikeHeight and chaseSpeed.
        boolean close = horizontalDistance <= current.movement().closeRange();
        double desiredY = targetLocation.getY() + (close ? current.movement().strikeHeight() : current.movement().cruiseHeight());
        Vector toTarget = new Vector(
                targetLocation.getX() - location.getX(),
                desiredY - location.getY(),
                targetLocation.getZ() - location.getZ());
        // Adds the perpendicular (-dz, 0, dx) of the horizontal offset, scaled by 0.18. For a
        // target 10 blocks east (dx 10, dz 0) this adds (0, 0, 1.8), bending the path toward +Z.
        if (!close) {
            toTarget.add(new Vector(
                    -(targetLocation.getZ() - location.getZ()),
                    0,
                    targetLocation.getX() - location.getX()).multiply(0.18));
        }
        applySeparation(toTarget, current.movement().minimumSeparation());
        // Vertical bob of amplitude 0.035 with a period of about 70 ticks (2π / 0.09).
        toTarget.setY(toTarget.getY() + Math.sin(ageTicks * 0.09) * 0.035);

        double configuredSpeed = close ? current.movement().chaseSpeed() : current.movement().cruiseSpeed();
        // maxSpeed caps whichever of chaseSpeed or cruiseSpeed applies.
        double speed = Math.min(configuredSpeed, current.movement().maxSpeed());
        fly(toTarget, speed, current.movement().acceleration());
        faceTarget(target);
    }

    void patrol(PluginSettings current, int ageTicks) {
        Location location = entity.getLocation();
        // Compares squared distances to avoid a square root. The return leg uses chaseSpeed
        // directly and adds no separation.
        if (location.distanceSquared(home)
                > current.movement().maxDistanceFromHome() * current.movement().maxDistanceFromHome()) {
            Vector backHome = home.toVector().subtract(location.toVector());
            fly(backHome, current.movement().chaseSpeed(), current.movement().acceleration());
            keepPatrolHeadNatural();
            return;
        }

        // 0.035 radians per tick makes a full lap in about 180 ticks. The radius has a floor of 4,
        // so waypointRadius 2 gives 3.6, which is raised to 4.
        orbitAngle += 0.035;
        double radius = Math.max(4.0, current.movement().waypointRadius() * 1.8);
        Location waypoint = home.clone().add(
                Math.cos(orbitAngle) * radius,
                current.movement().cruiseHeight() * 0.35 + Math.sin(ageTicks * 0.05) * 1.2,
                Math.sin(orbitAngle) * radius);
        Vector toWaypoint = waypoint.toVector().subtract(location.toVector());
        applySeparation(toWaypoint, current.movement().minimumSeparation());
        fly(
                toWaypoint,
                Math.min(current.movement().cruiseSpeed(), current.movement().maxSpeed()),
                current.movement().acceleration());
        keepPatrolHeadNatural();
    }

    void faceTarget(Player target) {
        Location location = entity.getLocation();
        Vector direction = target.getEyeLocation().toVector().subtract(entity.getEyeLocation().toVector());
        // When the two eye positions nearly coincide the vector has no usable direction, so
        // rotation is left unchanged.
        if (direction.lengthSquared() < 0.00001) {
            return;
        }
        location.setDirection(direction);
        // Pitch is held within ±75 degrees so the creature never looks straight up or down.
        location.setPitch(Math.max(-75F, Math.min(75F, location.getPitch())));
        entity.setRotation(location.getYaw(), location.getPitch());
        ModelAttachment current = attachment.get();
        if (current != null && current.isValid()) {
            // Unlocks the model head so it follows the target, the reverse of
            // keepPatrolHeadNatural.
            current.setPatrolHeadLocked(false);
            current.setHeadRotation(location.getYaw(), location.getPitch());
        }
    }

    void stop() {
        entity.setVelocity(new Vector());
        flightVelocity = new Vector();
    }

    private void keepPatrolHeadNatural() {
        ModelAttachment current = attachment.get();
        if (current != null && current.isValid()) {
            current.setPatrolHeadLocked(true);
            current.setHeadRotation(entity.getYaw(), 0F);
        }
    }

    private void applySeparation(Vector steeringTarget, double radius) {
        Vector separation = manager.separationVector(owner, radius);
        double length = separation.length();
        if (length < 0.000001) {
            return;
        }
        // Longer pushes are cut to unit length, so separation adds at most 1.4 to the steering
        // target. For example, a length of 3 becomes 1, then 1.4.
        if (length > 1.0) {
            separation.multiply(1.0 / length);
        }
        steeringTarget.add(separation.multiply(1.4));
    }

    private void fly(Vector toTarget, double maxSpeed, double acceleration) {
        Vector velocity = MovementMath.steer(flightVelocity, toTarget, maxSpeed, acceleration);
        flightVelocity = velocity.clone();
        trackedSpeed = velocity.length();
        // Clears the entity's own velocity so that movement comes only from the teleport below.
        entity.setVelocity(new Vector());
        // A near-zero step skips the teleport, leaving the creature in place while flightVelocity
        // keeps the small value.
        if (velocity.lengthSquared() <= 0.00001) {
            return;
        }

        Location next = entity.getLocation().add(velocity);
        Vector direction = velocity.clone().normalize();
        next.setDirection(direction);
        next.setPitch(Math.max(-55F, Math.min(55F, next.getPitch())));
        // On Folia the asynchronous teleport is used. Elsewhere the direct one is used.
        if (PlatformScheduler.isFolia()) {
            entity.teleportAsync(next);
        } else {
            entity.teleport(next);
        }
        ModelAttachment current = attachment.get();
        if (current != null && current.isValid()) {
            // Moves the model to the same destination so it stays with the entity.
            current.updateLocation(next);
        }
    }
}
