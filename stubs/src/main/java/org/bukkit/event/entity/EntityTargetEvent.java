// Stand-in for Paper's API: a mob would pick a target (no vanilla AI runs here).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityTargetEvent extends EntityEvent implements Cancellable {
    public EntityTargetEvent(Entity entity) {
        super(entity);
    }
}
