/*
 * Counts down a fuse for one target. start arms it for at least one tick, advance takes off one
 * tick per call and reports when zero is reached, and cancel disarms it.
 */
package dev.che1s.phantomcreeper.mob;

import java.util.UUID;

import org.bukkit.entity.Player;

final class FuseController {
    private UUID targetId;
    private int remainingTicks;

    boolean isActive() {
        return remainingTicks > 0;
    }

    UUID targetId() {
        return targetId;
    }

    void start(Player target, int configuredTicks) {
        targetId = target.getUniqueId();
        // A configured value of 0 or less becomes 1, so the first advance already returns true.
        remainingTicks = Math.max(1, configuredTicks);
    }

    boolean advance() {
        if (remainingTicks > 0) {
            remainingTicks--;
        }
        return remainingTicks <= 0;
    }

    void cancel() {
        targetId = null;
        remainingTicks = 0;
    }
}
