/*
 * Checks MovementMath steering and trigger range, and ExplosionMath damage falloff, by comparing
 * fixed inputs with exact expected values.
 */
package dev.che1s.phantomcreeper.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;

class UtilRulesTest {
    private static void assertVector(double x, double y, double z, Vector actual) {
        assertEquals(x, actual.getX(), 1e-9, actual::toString);
        assertEquals(y, actual.getY(), 1e-9, actual::toString);
        assertEquals(z, actual.getZ(), 1e-9, actual::toString);
    }

    @Test
    void steerBlendsTowardTheTargetAndCapsTheSpeed() {
        // From rest toward +z, the result is 0.25 along z, the last argument.
        assertVector(0, 0, 0.25, MovementMath.steer(new Vector(), new Vector(0, 0, 5), 1, 0.25));
        assertVector(2 / Math.sqrt(5), 0, 1 / Math.sqrt(5), MovementMath.steer(new Vector(2, 0, 0), new Vector(0, 0, 3), 1, 0.5));
        assertVector(0, -0.5, 0, MovementMath.steer(new Vector(3, 0, 0), new Vector(0, -1, 0), 0.5, 7));
        // A target as short as 1e-5 leaves the velocity unchanged.
        assertVector(0.1, 0.2, 0.3, MovementMath.steer(new Vector(0.1, 0.2, 0.3), new Vector(1e-5, 0, 0), 1, 1));
    }

    @Test
    void triggerIncludesItsRadiusAndTreatsANegativeOneAsZero() {
        // The point (3, -4, 0) lies exactly 5 from the origin, inside radius 5, so the radius is
        // inclusive. Adding 0.01 on z puts the next point just outside. A radius of -2 behaves as
        // 0: only the origin itself is within.
        assertTrue(MovementMath.withinTrigger(3, -4, 0, 5));
        assertFalse(MovementMath.withinTrigger(3, 4, 0.01, 5));
        assertTrue(MovementMath.withinTrigger(0, 0, 0, -2));
        assertFalse(MovementMath.withinTrigger(0.5, 0, 0, -2));
    }

    @Test
    void explosionDamageFallsOffLinearlyToZeroAtTheRadius() {
        // With falloff, damage 10 and radius 4 give 10 × (1 − 1/4) = 7.5 at distance 1, and a
        // negative distance gives the full 10. Without falloff, damage is full just inside the
        // radius and 0 at it. Negative damage and a zero radius both give 0.
        assertEquals(7.5F, ExplosionMath.damageAtDistance(10, 4, true, 1));
        assertEquals(10F, ExplosionMath.damageAtDistance(10, 4, true, -3));
        assertEquals(10F, ExplosionMath.damageAtDistance(10, 4, false, 3.9));
        assertEquals(0F, ExplosionMath.damageAtDistance(10, 4, false, 4));
        assertEquals(0F, ExplosionMath.damageAtDistance(-10, 4, true, 1));
        assertEquals(0F, ExplosionMath.damageAtDistance(10, 0, false, 0));
    }
}
