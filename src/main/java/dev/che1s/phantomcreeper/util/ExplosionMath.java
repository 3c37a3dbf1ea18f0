/*
 * Computes explosion damage at a distance, either flat or falling linearly to zero at the radius.
 */
package dev.che1s.phantomcreeper.util;

public final class ExplosionMath {

    private ExplosionMath() {
    }

    public static float damageAtDistance(
            double maximumDamage,
            double radius,
            boolean distanceFalloff,
            double distance
    ) {
        if (maximumDamage <= 0D || radius <= 0D || distance >= radius) {
            return 0F;
        }

        if (!distanceFalloff) {
            return (float) maximumDamage;
        }

        // Negative distance counts as 0. For example, max 10, radius 4 and distance 1 give 10 ×
        // 0.75 = 7.5.
        double factor = 1D - Math.max(0D, distance) / radius;
        return (float) (maximumDamage * factor);
    }
}
