/*
 * Counts reserved controller slots in two atomic counters: tracked for every spawn, and natural
 * only for NATURAL spawns. reserve takes a tracked slot first, then a natural one. If the natural
 * cap is full, the tracked slot is given back. release lowers the counters without going below
 * zero.
 */
package dev.che1s.phantomcreeper.mob;

import java.util.concurrent.atomic.AtomicInteger;

/** Reserves tracked and naturally spawned controller slots before their carrier entities are spawned. */
final class SpawnQuota {
    private final AtomicInteger tracked = new AtomicInteger();
    private final AtomicInteger natural = new AtomicInteger();

    boolean reserve(PhantomCreeperManager.SpawnSource source, int maxTracked, int maxNatural) {
        if (!incrementBelow(tracked, maxTracked)) return false;
        if (source != PhantomCreeperManager.SpawnSource.NATURAL) return true;
        if (!incrementBelow(natural, maxNatural)) {
            // This rolls back the tracked slot taken above, so a failed natural reservation leaves
            // both counts unchanged.
            tracked.updateAndGet(value -> Math.max(0, value - 1));
            return false;
        }
        return true;
    }

    void release(PhantomCreeperManager.SpawnSource source) {
        // Clamping at zero stops a release after reset from making a counter negative.
        tracked.updateAndGet(value -> Math.max(0, value - 1));
        if (source == PhantomCreeperManager.SpawnSource.NATURAL) {
            natural.updateAndGet(value -> Math.max(0, value - 1));
        }
    }

    int naturalReservations() { return natural.get(); }

    void reset() {
        tracked.set(0);
        natural.set(0);
    }

    /** CAS loop that cannot exceed the configured hard limit under concurrent callers. */
    private static boolean incrementBelow(AtomicInteger counter, int limit) {
        while (true) {
            int current = counter.get();
            if (current >= limit) return false;
            if (counter.compareAndSet(current, current + 1)) return true;
        }
    }
}
