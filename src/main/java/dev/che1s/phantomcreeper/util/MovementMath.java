/*
 * Holds three independent static helpers. steer clones its vectors, so the caller's vectors are
 * left unchanged.
 */
package dev.che1s.phantomcreeper.util;

import org.bukkit.util.Vector;

/**
 * Pure math helpers for steering, trigger checks and yaw wrapping.
 */
public final class MovementMath {

    private MovementMath() {
    }

    public static Vector steer(
            Vector current,
            Vector toTarget,
            double maxSpeed,
            double acceleration
    ) {
        // A near-zero direction cannot be normalized without producing NaN, so the current
        // velocity is kept.
        if (toTarget.lengthSquared() < 1.0E-8D) {
            return current.clone();
        }

        double speed = Math.max(0D, maxSpeed);
        // Acceleration is a blend weight in [0, 1]. 0 keeps the current velocity and 1 jumps
        // straight to the desired one.
        double easing = Math.max(0D, Math.min(1D, acceleration));

        Vector desired = toTarget.clone().normalize().multiply(speed);
        Vector velocity = current.clone()
                .multiply(1D - easing)
                .add(desired.multiply(easing));

        // This caps an already-too-fast current velocity. With current (3,0,0), speed 1, easing
        // 0.5 and target along x, the blend gives (2,0,0), which is scaled to (1,0,0).
        if (velocity.lengthSquared() > speed * speed) {
            velocity.normalize().multiply(speed);
        }

        return velocity;
    }

    public static boolean withinTrigger(
            double dx,
            double dy,
            double dz,
            double radius
    ) {
        double safeRadius = Math.max(0D, radius);
        // Squared lengths are compared, so no square root is needed.
        return dx * dx + dy * dy + dz * dz <= safeRadius * safeRadius;
    }

    public static double clampYaw(double degrees) {
        // Java's % keeps the sign, giving a value in (-360, 360). For example, 270 becomes -90 and
        // -190 becomes 170.
        double result = degrees % 360D;
        if (result < -180D) {
            return result + 360D;
        }
        if (result > 180D) {
            return result - 360D;
        }
        return result;
    }
}
