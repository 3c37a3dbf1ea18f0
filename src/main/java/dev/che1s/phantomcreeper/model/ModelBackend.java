/*
 * Contract for a model library: hook asset import, report loading, attach models to entities, play
 * death effects, release resources.
 */
package dev.che1s.phantomcreeper.model;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;

public interface ModelBackend {

    String name();

    boolean isLoaded();

    ModelAttachment attach(LivingEntity entity);

    void playDeathEffect(Location location);

    void register(Runnable onImported);

    void close();
}
