/*
 * Plays phantom-style flight sounds on two independent random timers, plus a creeper priming hiss
 * at half pitch. tickFlight keeps its own tick count, so it must be called once per tick to keep
 * the timers in step.
 */
package dev.che1s.phantomcreeper.mob;

import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;

final class CreatureSoundController {
    private int ageTicks;
    private int nextAmbientSound;
    private int nextFlapSound;

    void tickFlight(World world, Location location) {
        ageTicks++;
        // Both timers start at zero, so the first tick plays ambient and flap together. After
        // that, ambient repeats every 70–120 ticks and flap every 34–60, because nextInt excludes
        // its upper bound.
        if (ageTicks >= nextAmbientSound) {
            world.playSound(location, Sound.ENTITY_PHANTOM_AMBIENT, 1F,
                    ThreadLocalRandom.current().nextFloat(0.75F, 1.05F));
            nextAmbientSound = ageTicks + ThreadLocalRandom.current().nextInt(70, 121);
        }
        if (ageTicks >= nextFlapSound) {
            world.playSound(location, Sound.ENTITY_PHANTOM_FLAP, 1.15F,
                    ThreadLocalRandom.current().nextFloat(0.8F, 1.1F));
            nextFlapSound = ageTicks + ThreadLocalRandom.current().nextInt(34, 61);
        }
    }

    void playPrimed(World world, Location location) {
        world.playSound(location, Sound.ENTITY_CREEPER_PRIMED, 1F, 0.5F);
    }
}
